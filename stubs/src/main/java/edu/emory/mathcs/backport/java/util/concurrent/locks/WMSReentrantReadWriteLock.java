package edu.emory.mathcs.backport.java.util.concurrent.locks;

// Stands in for the product's reentrant read/write lock added to backport-util-concurrent: hands on to the served ReentrantReadWriteLock.
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
