/*
 * Stand-in for the 2.x facade of TedPermission (TedPermission.with(context)...check()), which is not served: the served
 * 3.3.0 library has the builder and the permission screen but not this entry point, so this hands on to them.
 */
package com.gun0912.tedpermission;

import android.content.Context;

public class TedPermission extends PermissionBuilder<TedPermission> {

    public static TedPermission with(Context context) {
        return new TedPermission();
    }

    public void check() {
        checkPermissions();
    }
}
