/*
 * Holds one immutable health report made of a health event, player type, device type, player
 * version, access key and error code. The private constructor is called only by the nested
 * Builder. Its setters reject null, and build() refuses to create a state until all six fields are
 * set, so every instance has non-null fields. That guarantee is what lets equals, hashCode and
 * toString use the fields without null checks.
 */
package media.sdk.core.analytics.conviva;

final class SimpleHealthState extends HealthTracker.HealthState {

    private final HealthTracker.HealthEvent event;
    private final String playerType;
    private final String deviceType;
    private final String playerVersion;
    private final String accessKey;
    private final String errorCode;

    /**
     * Private so that states are created through Builder, which has already checked every argument
     * for null.
     */
    private SimpleHealthState(final HealthTracker.HealthEvent event, final String playerType, final String deviceType, final String playerVersion,
                              final String accessKey, final String errorCode) {
        this.event = event;
        this.playerType = playerType;
        this.deviceType = deviceType;
        this.playerVersion = playerVersion;
        this.accessKey = accessKey;
        this.errorCode = errorCode;
    }


    @Override
    HealthTracker.HealthEvent getEvent() {
        return event;
    }

    @Override
    String getPlayerType() {
        return playerType;
    }

    @Override
    String getDeviceType() {
        return deviceType;
    }

    @Override
    String getPlayerVersion() {
        return playerVersion;
    }

    /**
     * Exposes the access key under the getter name the base class declares.
     */
    @Override
    String getAnvack() {
        return accessKey;
    }

    @Override
    String getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts any HealthState, not only this class, and compares through its getters, so
        // another implementation holding equal values compares equal; calling equals on this
        // object's fields cannot throw because build() guarantees they are non-null.
        if (obj == this) {
            return true;
        }
        if (obj instanceof HealthTracker.HealthState) {
            final HealthTracker.HealthState that = (HealthTracker.HealthState) obj;
            return this.event.equals(that.getEvent()) && this.playerType.equals(that
                    .getPlayerType()) && this.deviceType.equals(that.getDeviceType()) && this
                    .playerVersion.equals(that.getPlayerVersion()) && this.accessKey.equals(that
                    .getAnvack()) && this.errorCode.equals(that.getErrorCode());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the six field hashes in declaration order by multiplying by 1000003 and then
        // XOR-ing in the next hash; int overflow simply wraps. The same fields feed both equals
        // and the hash, so equal states of this class hash equally.
        int h = 1;
        h *= 1000003;
        h ^= this.event.hashCode();
        h *= 1000003;
        h ^= this.playerType.hashCode();
        h *= 1000003;
        h ^= this.deviceType.hashCode();
        h *= 1000003;
        h ^= this.playerVersion.hashCode();
        h *= 1000003;
        h ^= this.accessKey.hashCode();
        h *= 1000003;
        h ^= this.errorCode.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "ANVHealthState{" + "event=" + event + ", " + "playerType=" + playerType + ", " + "deviceType=" + deviceType + ", " + "playerVersion=" + playerVersion + ", " + "anvack=" + accessKey + ", " + "errorCode=" + errorCode + "}";
    }


    /**
     * Mutable builder whose fields stay null until the matching setter runs; each setter returns
     * the builder, so calls can be chained in any order.
     */
    static final class Builder extends HealthTracker.HealthState.HealthStateBuilder {
        private HealthTracker.HealthEvent event;
        private String playerType;
        private String deviceType;
        private String playerVersion;
        private String accessKey;
        private String errorCode;

        @Override
        HealthTracker.HealthState.HealthStateBuilder setEvent(final HealthTracker.HealthEvent event) {
            // Null is rejected at once with NullPointerException, so the failure points at the
            // setter call rather than at build().
            if (event == null) {
                throw new NullPointerException("Null event");
            }
            this.event = event;
            return this;
        }

        @Override
        HealthTracker.HealthState.HealthStateBuilder setPlayerType(final String playerType) {
            if (playerType == null) {
                throw new NullPointerException("Null playerType");
            }
            this.playerType = playerType;
            return this;
        }

        @Override
        HealthTracker.HealthState.HealthStateBuilder setDeviceType(final String deviceType) {
            if (deviceType == null) {
                throw new NullPointerException("Null deviceType");
            }
            this.deviceType = deviceType;
            return this;
        }

        @Override
        HealthTracker.HealthState.HealthStateBuilder setPlayerVersion(final String playerVersion) {
            if (playerVersion == null) {
                throw new NullPointerException("Null playerVersion");
            }
            this.playerVersion = playerVersion;
            return this;
        }

        @Override
        HealthTracker.HealthState.HealthStateBuilder setAnvack(final String accessKey) {
            if (accessKey == null) {
                throw new NullPointerException("Null anvack");
            }
            this.accessKey = accessKey;
            return this;
        }

        @Override
        HealthTracker.HealthState.HealthStateBuilder setErrorCode(final String errorCode) {
            if (errorCode == null) {
                throw new NullPointerException("Null errorCode");
            }
            this.errorCode = errorCode;
            return this;
        }

        @Override
        HealthTracker.HealthState build() {
            // Collects every unset property before failing, so one exception names them all; with
            // only event and playerType set, the message reads "Missing required properties:
            // deviceType playerVersion anvack errorCode".
            String missing = "";
            if (this.event == null) {
                missing += " event";
            }
            if (this.playerType == null) {
                missing += " playerType";
            }
            if (this.deviceType == null) {
                missing += " deviceType";
            }
            if (this.playerVersion == null) {
                missing += " playerVersion";
            }
            if (this.accessKey == null) {
                missing += " anvack";
            }
            if (this.errorCode == null) {
                missing += " errorCode";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The builder's fields are passed on and not cleared, so calling build() again yields
            // an equal state.
            return new SimpleHealthState(this.event, this.playerType, this.deviceType, this
                    .playerVersion, this.accessKey, this.errorCode);
        }

    }
}
