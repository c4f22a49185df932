// Stand-in for the Gism (UC) ad SDK's event builders (com.gism.sdk.GismEventBuilder): builds the
// pay and register events that the GismSDK stand-in records.
package com.gism.sdk;

/**
 * Each builder only stores its setter values, and build() turns them into an Event whose toString
 * is name(params): isPaySuccess(true) with payAmount(6f) gives "pay(success=true, amount=6.0)",
 * the text GismSDK.onEvent adds to its calls.
 */
public class GismEventBuilder {
    private GismEventBuilder() {
    }

    public static PayEventBuilder onPayEvent() {
        return new PayEventBuilder();
    }

    public static RegisterEventBuilder onRegisterEvent() {
        return new RegisterEventBuilder();
    }

    public static class PayEventBuilder {
        private boolean paySuccess;
        private float payAmount;

        public PayEventBuilder isPaySuccess(boolean paySuccess) {
            this.paySuccess = paySuccess;
            return this;
        }

        public PayEventBuilder payAmount(float payAmount) {
            this.payAmount = payAmount;
            return this;
        }

        public Event build() {
            return new Event("pay", "success=" + paySuccess + ", amount=" + payAmount);
        }
    }

    public static class RegisterEventBuilder {
        private boolean registerSuccess;
        private String registerType;

        public RegisterEventBuilder isRegisterSuccess(boolean registerSuccess) {
            this.registerSuccess = registerSuccess;
            return this;
        }

        public RegisterEventBuilder registerType(String registerType) {
            this.registerType = registerType;
            return this;
        }

        public Event build() {
            return new Event("register", "success=" + registerSuccess + ", type=" + registerType);
        }
    }

    public static class Event {
        private final String name;
        private final String params;

        Event(String name, String params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + "(" + params + ")";
        }
    }
}
