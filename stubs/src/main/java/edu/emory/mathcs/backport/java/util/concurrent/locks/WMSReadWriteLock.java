package edu.emory.mathcs.backport.java.util.concurrent.locks;

// Stands in for the product's read/write lock type added to backport-util-concurrent: the served ReadWriteLock.
public interface WMSReadWriteLock extends ReadWriteLock
{
}
