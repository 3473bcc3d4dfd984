package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Class to handle user registration.
 * 
 */
public class Registrar {

    private final String activationUrl = SMFrontResourceHandler.getResourceURL() + "ActivateProgram.do?serialKey=";

    public static String getLicFile() {
        return TGlob.unGarber("s`c.drmdbhk/fhemnb");
    }

    /**
     * Contacts the product's web server and gets <code>serialNumber</code>, <code>expireDate</code> and <code>companyName</code> based on the input information of
     * serial key. If unable to connect or invalid serial key, <code>message</code> string buffer will get filled out with an appropriate message. The returned values
     * are saved in the license file.
     * 
     * @param serialKey
     *            Serial key to verify.
     * @param message
     *            Buffer to coniain the messages.
     * @return <code>true</code> if the procedure go through without an error.
     */
    public boolean register(String serialKey, StringBuffer message) {
        String strUrl = activationUrl + serialKey;

        XeamsHttpAgent v8Update = new XeamsHttpAgent(20000);
        String strUrlContent = null; // Html Content of the URL
        try {
            strUrlContent = v8Update.fetchHtml(strUrl);
        } catch (VelroniaException e) {
            message.append("Unable to contact ").append(SMFrontResourceHandler.getProductName()).append(
                    "'s web server. If you are behind a firewall and use a proxy server to go out, make sure the proxy values are correctly specified. If the problem persist contact ")
                    .append(SMFrontResourceHandler.getProductName()).append(" technical support");
            return false;
        } finally {
            v8Update.disconnect();
        }

        LoggingFW.log(10000, this, "Reply from Xeams web server: " + TGlob.LINE_SEP + strUrlContent);

        try {
            Properties props = new Properties();
            props.load(TGlob.strToInputStream(strUrlContent));
            String status = props.getProperty("Status");

            if (status == null) {
                message.append("Server returned invalid data or client was unable to connect. Please retry.");
                return false;
            }
            if (status.equals("Error")) {
                message.append(props.getProperty("Reason"));
                return false;
            }

            // Read the properties
            String bomSerialNumber = props.getProperty("SerialNumber");
            String bomCompanyName = props.getProperty("CompanyName");
            String bomExpirationDate = props.getProperty("ExpirationDate");
            if (bomSerialNumber == null || bomCompanyName == null || bomExpirationDate == null || bomSerialNumber.toLowerCase().startsWith("error")) {
                message.append("Invalid companyName, serial Number or expiration sent from the server. Please try to register. If the problem persist contact ").append(
                        SMFrontResourceHandler.getProductName()).append(" technical support");
                return false;
            }

            Properties propsRegFile = new Properties();
            propsRegFile.put("SerialNumber", bomSerialNumber);
            propsRegFile.put("CompanyName", bomCompanyName);
            propsRegFile.put("ExpirationDate", bomExpirationDate);

            FileOutputStream fos = new FileOutputStream(getLicFile());
            propsRegFile.store(fos, "Registration file for " + SMFrontResourceHandler.getProductName() + ".");

            fos.flush();
            fos.close();
        } catch (IOException e) {
            LoggingFW.log(30000, this, e.getMessage());
            message.append(e.getMessage());
            return false;
        } // try / catch

        return true;
    } // register

} // EOF
