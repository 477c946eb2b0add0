/*
 * Stand-in for the version resource of the product that loads this library, an outside product
 * that no registry serves. It answers plain names so that the product name tags resolve.
 */
package com.rendato.spectrum.global;

import java.util.Locale;

/**
 * The names of the product this library runs in.
 */
public class VersionResource
{
    /**
     * @return the full product name, never null.
     */
    public static String getProductFullName(Locale locale)
    {
        return "Application";
    }

    /**
     * @return the short product name, never null.
     */
    public static String getProductShortName(Locale locale)
    {
        return "App";
    }

    /**
     * @return the product suite or brand name, never null.
     */
    public static String getProductSuiteOrBrandName(Locale locale)
    {
        return "Suite";
    }
}
