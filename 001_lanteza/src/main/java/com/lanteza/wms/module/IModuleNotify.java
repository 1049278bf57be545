package com.lanteza.wms.module;

import com.lanteza.wms.module.ModuleItem;

/**
 * Told when a ModuleItem is loaded and when it is unloaded.
 */
public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem moduleItem);
	public void onModuleUnload(ModuleItem moduleItem);
}
