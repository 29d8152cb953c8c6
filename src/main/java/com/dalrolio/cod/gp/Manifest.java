/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package com.dalrolio.cod.gp;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dalrolio.cod.gp.permission.C2D_MESSAGE";
    }
}
