package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

// Per application instance transcoder settings: template name and the template and profile folders
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	private String templateName = "transcode.xml";
	private String templateDir = null;
	private String profileDir = null;

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Always ends with a separator. Without a vhost the path is relative, e.g. "templates/" on
	 * Unix; otherwise it is <home>/transcoder/<child>/.
	 */
	private String transcoderDir(String child)
	{
		if (appInstance.getVHost() == null)
			return child + File.separator;
		return appInstance.getVHost().getHomePath() + File.separator + "transcoder" + File.separator + child + File.separator;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		// A set folder wins; null falls back to the vhost default, so setting null restores it.
		return templateDir != null ? templateDir : transcoderDir("templates");
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir != null ? profileDir : transcoderDir("profiles");
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
