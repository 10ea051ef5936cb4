package ads;

/**
 * Told how a full-screen ad ended: closed after showing, or failed / skipped.
 */
public interface AdCallback {
    void onAdClosed();

    void onAdFailed();
}
