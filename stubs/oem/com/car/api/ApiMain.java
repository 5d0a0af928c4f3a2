/*
 * Stand-in for the OEM static command API (com.car.api.ApiMain). It records each command on the
 * current HeadUnit. Test class path only.
 */
package com.car.api;

import android.os.Bundle;

import com.car.HeadUnit;

public final class ApiMain {
    private ApiMain() {
    }

    public static void cmd(String key, int value) {
        Bundle args = new Bundle();
        args.putInt("value", value);
        HeadUnit.current().record("ApiMain.cmd", ApiMain.class.getName(), key, args);
    }
}
