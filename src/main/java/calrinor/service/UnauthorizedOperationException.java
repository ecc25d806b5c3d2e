package calrinor.service;

/**
 * The Unauthorized operation exception.
 */
public class UnauthorizedOperationException extends Exception {

    /**
     * Null when the one-argument constructor was used.
     */
    private String ownerSessionId;

    /**
     * Instantiates a new Unauthorized operation exception.
     *
     * @param message the message
     */
    public UnauthorizedOperationException (String message) {
        super (message);
    }

    /**
     * Instantiates a new Unauthorized operation exception.
     *
     * @param message        the message
     * @param ownerSessionId the owner session id
     */
    public UnauthorizedOperationException (String message, String ownerSessionId) {
        // Records which session owns the resource, so callers can report who blocked the
        // operation.
        super (message);
        this.ownerSessionId = ownerSessionId;
    }

    /**
     * Gets owner session id.
     *
     * @return the owner session id
     */
    public String getOwnerSessionId() {
        return ownerSessionId;
    }

}
