package http;

/**
 * Per-request options of HttpClient.
 */
public class RequestOptions {
    /**
     * Shows a progress dialog while the request runs.
     */
    public boolean showLoading;
}
