package com.lanteza.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Marks a member that is left out when the object is exposed as a JMX MBean.
@Retention(RetentionPolicy.RUNTIME)
public @interface NoMBean
{
}
