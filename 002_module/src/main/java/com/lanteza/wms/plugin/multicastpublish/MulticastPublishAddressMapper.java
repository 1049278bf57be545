package com.lanteza.wms.plugin.multicastpublish;

// Multicast publish address mapper; here only its name is used, as a logger category
public class MulticastPublishAddressMapper
{
}
