/*
 * One mutable static flag. It is false until the integrating code or a test sets it.
 */
package com.priberio.sdk;

/**
 * The SDK-key check: scan results are only handled while bool is true.
 */
public class SDKManager
{
	public static boolean bool = false;
}
