/*
 * Holds small numeric helpers for headings, screen placement, location quality and map fitting,
 * plus two holder classes. degrees and difference normalise angles, screenX projects a relative
 * bearing onto a view's width, and usableFix and outsideUncertainty screen location data.
 * ResumeGate tracks a time-limited pending action tied to an owner string, which must wait while
 * the screen is paused or a permission request is open. MapViewport centres and scales a bounding
 * box inside a padded view.
 */
package dz.ahtravel.rafiq;

final class NavigationMath {
    private NavigationMath() {
    }

    static double degrees(double value) {
        // Java's % keeps the dividend's sign, so adding 360 and taking % again maps -30 to 330 and
        // 725 to 5, giving a value in [0, 360).
        return ((value % 360.0) + 360.0) % 360.0;
    }

    static double difference(double target, double current) {
        // Signed shortest turn in [-180, 180): target 10, current 350 gives degrees(20) = 20, then
        // 200 % 360 = 200, minus 180 = 20.
        return ((degrees(target - current) + 180.0) % 360.0) - 180.0;
    }

    static float screenX(double target, double horizontalFov, float width) {
        // A non-finite field of view falls back to 55 degrees, and any value is clamped to
        // 20..120.
        double fov = Math.max(20.0, Math.min(120.0, !Double.isFinite(horizontalFov) ? 55.0 : horizontalFov));
        double half = Math.toRadians(fov / 2.0);
        // Clamping to ±85 degrees keeps tan bounded, since it grows without limit near 90.
        double angle = Math.toRadians(Math.max(-85.0, Math.min(85.0, target)));
        // With fov 60 and width 1000, a target of 30 gives 500 + (tan30 / tan30) * 500 = 1000, the
        // right edge, and 0 gives the centre 500; angles beyond half the fov land off screen.
        return (float) (width * 0.5d + (Math.tan(angle) / Math.tan(half)) * width * 0.5d);
    }

    static boolean usableFix(boolean hasLocation, boolean hasBearing, float accuracy,
                             long ageSeconds, boolean mocked) {
        // Needs location and bearing, a finite accuracy of 0..100 m, an age of 0..30 s, and a fix
        // that is not mocked.
        return hasLocation && hasBearing && Float.isFinite(accuracy) && accuracy >= 0f
                && accuracy <= 100f && ageSeconds >= 0L && ageSeconds <= 30L && !mocked;
    }

    /**
     * True only when the distance exceeds both the accuracy and a 25 m floor: accuracy 40 needs
     * more than 40 m, accuracy 10 needs more than 25 m.
     */
    static boolean outsideUncertainty(double guidanceMeters, float accuracyMeters) {
        return Double.isFinite(guidanceMeters) && Float.isFinite(accuracyMeters)
                && accuracyMeters >= 0f && guidanceMeters > Math.max(25f, accuracyMeters);
    }

    /**
     * begin arms the gate for an owner; ready also needs resume called since the last suspend and
     * no open permission request, while valid checks only arming, owner and deadline. resumed
     * starts false.
     */
    static final class ResumeGate {
        private String owner = "";
        private long until;
        private boolean pending;
        private boolean resumed;
        private boolean waiting;

        void begin(String nextOwner, long now) {
            // A null owner is stored as "", which never equals a null owner later passed to ready
            // or valid.
            owner = nextOwner == null ? "" : nextOwner;
            // The deadline is 120 s after now, so later checks must pass a time from the same
            // clock in milliseconds.
            until = now + 120_000L;
            pending = true;
            waiting = false;
        }

        void suspend() {
            resumed = false;
        }

        void resume() {
            resumed = true;
        }

        void permissionRequested() {
            waiting = true;
        }

        void permissionReturned() {
            waiting = false;
        }

        boolean ready(String nextOwner, long now) {
            return pending && resumed && !waiting && owner.equals(nextOwner) && now <= until;
        }

        boolean valid(String nextOwner, long now) {
            return pending && owner.equals(nextOwner) && now <= until;
        }

        void cancel() {
            pending = false;
            waiting = false;
            // resumed is left alone because it follows the lifecycle, not the pending action.
            owner = "";
        }
    }

    static final class MapViewport {
        final float centerX;
        final float centerY;
        final float scale;

        MapViewport(float centerX, float centerY, float scale) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.scale = scale;
        }

        static float padding(float width, float height, float requestedPadding) {
            // Negative requests become 0 and padding is capped at 22% of the shorter side: 400 by
            // 300 with 100 requested gives 66.
            return Math.max(0f, Math.min(requestedPadding, Math.min(width, height) * 0.22f));
        }

        static MapViewport fit(float minimumX, float minimumY, float maximumX, float maximumY,
                               float width, float height, float requestedPadding,
                               float minimumSpan, float minimumScale, float requestedMaximumScale) {
            float applied = padding(width, height, requestedPadding) * 2f;
            float innerWidth = Math.max(1f, width - applied);
            float innerHeight = Math.max(1f, height - applied);
            // The span floor of at least 1 keeps a single-point box from dividing by zero.
            float span = Math.max(minimumSpan, 1f);
            // Takes the smaller of the width and height fits, caps it at requestedMaximumScale,
            // then raises it to minimumScale, which wins on conflict: inner 800 by 600, box 100 by
            // 50, span 10, maximum 20 gives min(8, 12) = 8.
            float scale = Math.max(minimumScale, Math.min(requestedMaximumScale,
                    Math.min(innerWidth / Math.max(span, Math.abs(maximumX - minimumX)),
                            innerHeight / Math.max(span, Math.abs(maximumY - minimumY)))));
            return new MapViewport((minimumX + maximumX) / 2f, (minimumY + maximumY) / 2f, scale);
        }
    }
}
