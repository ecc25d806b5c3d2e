/*
 * Defines a fixed set of session status values as a typesafe enumeration: the constructor is
 * private, so only the five static instances exist and they can be compared by reference.
 */
package calrinor.service;

/**
 * CalriNor Server Session Status.
 */
public class SessionStatus {
    private String name;

    /**
     * The Unavailable.
     */
    public static final SessionStatus Unavailable = new SessionStatus("unavailable");
    /**
     * The Active.
     */
    public static final SessionStatus Active = new SessionStatus("active");
    /**
     * The Failed.
     */
    public static final SessionStatus Failed = new SessionStatus("failed");
    /**
     * The Inactive.
     */
    public static final SessionStatus Inactive = new SessionStatus("inactive");
    /**
     * The Terminated.
     */
    public static final SessionStatus Terminated = new SessionStatus("terminated");

    private SessionStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the lower-case label given at construction, such as "active" for Active.
        return name;
    }
}
