/*
 * Parses a name-and-address string with JavaMail's InternetAddress, then splits the bare address
 * at "@" into user and host parts, which the getters and toString return unchanged.
 */
package com.velronia.commons.util.net.imap.server;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailAddress {

        private String host;
        private String user;
        private String email;
        private String name;
        
        /**
         * Constructor
         * @param nameAndEmail
         */
        public MailAddress(String nameAndEmail) throws AddressException {
                InternetAddress addr = new InternetAddress( nameAndEmail );
                email = addr.getAddress();
                // The personal name is null when the input holds only a bare address.
                name = addr.getPersonal();
                
                // Only the first two pieces are kept, so "a@b@c" gives user "a" and host "b",
                // dropping "c".
                String userAndHost[] = email.split("@");
                user = userAndHost[0];
                if( userAndHost.length > 1 ){
                        host = userAndHost[1];
                } else {
                        // An address without "@" gets host "localhost".
                        host = "localhost";
                }
        }

        /**
         * @return Returns the name.
         */
        public String getName() {
                return name;
        }
        /**
         * @return Returns the host.
         */
        public String getHost() {
                return host;
        }
        /**
         * @return Returns the user.
         */
        public String getUser() {
                return user;
        }
        
        @Override
        public String toString(){
                // Gives the bare address without the personal name.
                return email;
        }

        /**
         * @return Returns the email.
         */
        public String getEmail() {
                return email;
        }
        
        
}
