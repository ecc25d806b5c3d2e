package calrinor.service;

import calrinor.process.ProcessUnavailableException;

/**
 * The user limit process unavailable exception.
 */
public class UserLimitProcessUnavailableException extends ProcessUnavailableException
{
    public UserLimitProcessUnavailableException(String message)
    {
        super(message);
    }
}
