/*
 * Defines a remote storage service that authenticates a user and accepts healthcare records. It
 * also holds the two exceptions its send reports and a saved account that binds a service name to
 * credentials. An Account resolves its service by name through UtilContinua on each call and
 * passes its own user ID and password along, so a caller needs only a list of accounts per user.
 */
package org.lorrano.api.framework;

import com.sk_jp.UnauthorizedException;
import com.sk_jp.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.lib.UtilContinua;

public interface StorageService {
    public String getSiteUrl();
    public String getDisplayName();

    public void auth(String userId, String password)
            throws UnauthorizedException, IOException;
    
    /**
     * HealthcareDataSender treats NeedsResendException as a resendable failure (state
     * NEEDS_RESEND) and AbortException as final (state CANNOT_RETRY).
     */
    public void send(String userId, String password, List<HealthcareData> data)
            throws UnauthorizedException, NeedsResendException, AbortException;
        
    /**
     * Signals a failure that is not retried. The sender also builds one itself for records with a
     * blank user ID.
     */
    public static class AbortException extends Exception {
    private static final long serialVersionUID = 1L;
        public AbortException() {
            super();
        }

        public AbortException(String message) {
            super(message);
        }
        
        public AbortException(String message, Throwable e) {
            super(message, e);
        }
    }
    /**
     * Exception for data that needs to be sent again.
     */
    public static class NeedsResendException extends Exception {
    private static final long serialVersionUID = 1L;
        public NeedsResendException() {
            super();
        }

        public NeedsResendException(String message) {
            super(message);
        }
        
        public NeedsResendException(String message, Throwable e) {
            super(message, e);
        }
    }
    
    /**
     * Serializable link between a service name and the credentials used on it, with a no-argument
     * constructor and setters for every field.
     */
    public static class Account implements Serializable {
    private static final long serialVersionUID = 0;
        private String serviceName;
        private String userId;
        private String password;
        public Account() {
            super();
        }
        
        public Account(String serviceName, String userId, String password) {
            super();
            this.serviceName = serviceName;
            this.userId = userId;
            this.password = password;
        }

        /**
         * An account counts as enabled only when it names a service; a blank user ID or password
         * does not affect the result.
         */
        public boolean isEnabled() {
            return !Util.isBlank(this.serviceName);
        }
        
        public String getServiceName() {
            return serviceName;
        }
        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }
        public String getUserId() {
            return userId;
        }
        public void setUserId(String userId) {
            this.userId = userId;
        }
        public String getPassword() {
            return password;
        }
        public void setPassword(String password) {
            this.password = password;
        }
        
        /**
         * The service is looked up by name on each call, so auth and send use whatever
         * UtilContinua returns for the current serviceName.
         */
        public StorageService getService() {
        	return UtilContinua.getService(serviceName);
        }
        public void auth() throws UnauthorizedException, IOException {
            getService().auth(userId, password);
        }
        
        /**
         * Exceptions from the service pass straight through to the caller.
         */
        public void send(List<HealthcareData> list)
            throws UnauthorizedException, NeedsResendException, AbortException {
            getService().send(this.userId, this.password, list);
        }
    }
}
