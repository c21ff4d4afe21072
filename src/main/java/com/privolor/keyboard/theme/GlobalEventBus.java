/*
 * Process-wide singleton over a serialized PublishSubject: post may be called from any thread, and
 * subscribers get only events posted after they subscribe, with nothing replayed.
 */
package com.privolor.keyboard.theme;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's event bus: screens post events (exit, apply a package, switch the theme) and Main
 * subscribes to them.
 */
public class GlobalEventBus {

    private static final GlobalEventBus INSTANCE = new GlobalEventBus();

    private final Subject<Object> events = PublishSubject.create().toSerialized();

    public static GlobalEventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        events.onNext(event);
    }

    public Observable<Object> getEvents() {
        return events;
    }
}
