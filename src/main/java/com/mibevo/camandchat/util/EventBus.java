package com.mibevo.camandchat.util;

import com.squareup.otto.Bus;

/**
 * 화면 사이 이벤트 버스 (HomeActivity 가 onActivityResult 를 ActivityResultEvent 로 보낸다)
 */
public final class EventBus extends Bus {
    private static final EventBus BUS = new EventBus();

    public static EventBus getInstance() {
        return BUS;
    }

    private EventBus() {
    }
}
