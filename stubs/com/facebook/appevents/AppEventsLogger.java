package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for Facebook App Events: events are kept in memory, in order, in EVENTS; a purchase is
 * kept as "fb_mobile_purchase" with its amount and currency.
 */
public class AppEventsLogger {
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    public static final class Event {
        public final String name;
        public final double valueToSum;
        public final String currency;
        public final Bundle params;

        Event(String name, double valueToSum, String currency, Bundle params) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.currency = currency;
            this.params = params;
        }
    }

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        EVENTS.add(new Event("fb_mobile_purchase", purchaseAmount.doubleValue(), currency.getCurrencyCode(), new Bundle()));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        EVENTS.add(new Event(eventName, valueToSum, parameters == null ? null : parameters.getString("fb_currency"),
                parameters == null ? new Bundle() : new Bundle(parameters)));
    }
}
