package com.dalsatix.android.gaiagps.util.apachecommon;

/**
 * Reflection helpers (invokeExactMethod, invokeMethod), handed on to commons-lang3.
 */
@SuppressWarnings("deprecation")
public class MethodUtils extends org.apache.commons.lang3.reflect.MethodUtils {
}
