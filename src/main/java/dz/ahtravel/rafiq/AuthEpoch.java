package dz.ahtravel.rafiq;

/** Atomic authority generation for bearer-sensitive client work. */
final class AuthEpoch {
    private long value;

    synchronized long current() { return value; }

    synchronized long advance() { return ++value; }

    /**
     * Work captured under an epoch is accepted only while no advance has happened since.
     */
    synchronized boolean accepts(long capturedEpoch) { return value == capturedEpoch; }
}
