/*
 * Declares HTTPUtil, an empty class with no fields or methods.
 */
package com.galrotec.util;

public class HTTPUtil {
}
