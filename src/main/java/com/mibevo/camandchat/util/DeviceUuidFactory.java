/*
 * Gives every instance the same random UUID for this install. The first construction reads the id
 * from a private preferences file, or creates and stores one, and then caches it in a static field
 * that later instances return without touching storage.
 */
package com.mibevo.camandchat.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 기기 고유 아이디 (회원 아이디로 쓰인다): 처음 한 번 만들어 저장하고 계속 같은 값을 준다
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static UUID uuid;

    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                String id = prefs.getString(PREFS_DEVICE_ID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    // commit writes synchronously, so the new id is on disk before it is cached.
                    prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
                }
                uuid = UUID.fromString(id);
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
