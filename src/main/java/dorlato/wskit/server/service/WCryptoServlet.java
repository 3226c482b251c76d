/*
 * Loads an RSA private key and its certificate from a keystore and keeps them in static fields
 * shared by every instance and request, then serves the certificate in Base64. init gathers the
 * keystore path, type, encrypted password and alias, either from init parameters or from a
 * properties file, and hands them to prepareKey. prepareKey opens the keystore through
 * initKeyStore, which decrypts the password with SecurityUtil, picks a key entry, converts it in
 * setupPrivateKey and fills the certificate fields. service dispatches on the CMD parameter to the
 * INFO, TEST and CLEAR pages, or else returns the certificate, re-running init first when key or
 * certificate is missing. Load failures are not thrown; their stack traces are kept as text for
 * the INFO page.
 */
package dorlato.wskit.server.service;

import dorlato.jce.provider.rsa.PKCS8PrivateKeyDorlato;
import dorlato.jce.provider.rsa.RSAPrivateKeyDorlato;
import dorlato.util.Base64;
import dorlato.wskit.server.crypto.WCryptoKA;
import dorlato.wskit.server.util.SecurityUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WCryptoServlet extends HttpServlet
{
    /**
     * Static, so one loaded key serves all instances; a null KM_KEY is what lets prepareKey load
     * again, and CLEAR resets these fields.
     */
    static String KM_CERT_B64 = null;
    static Certificate KM_CERT = null;
    static RSAPrivateKeyDorlato KM_KEY = null;
    static PublicKey KM_PUBKEY = null;
    /**
     * Holds the Base64-decoded bytes of the configured password, set only when a value was
     * supplied.
     */
    static byte[] ENC_KS_PASSWD = null;
    static String exceptionAtInit = null;
    static String initializeTime = null;
    /**
     * lastException1 and lastException2 are public so code outside this class can record errors;
     * the INFO page prints each once and then sets it back to null.
     */
    public static String lastException1 = null, lastException2 = null, statusInfo = null;

    private static final long serialVersionUID = -7301402695184035536L;
    
    public void init(ServletConfig config) throws ServletException 
    {
        super.init(config);
        // When no "properties" parameter is given, the four settings come from individual init
        // parameters instead.
        String propPath = config.getInitParameter("properties");
        String keyStorePath = null;
        String keyStoreType = null;
        String encKsPasswd = null;
        String keyAlias = null;
        
        if(propPath == null) {
            //use servlet-init-param
            keyStorePath = config.getInitParameter("keyStore");
            keyStoreType = config.getInitParameter("keyStoreType");
            encKsPasswd = config.getInitParameter("encKsPasswd"); //bytes[] -> B64
            keyAlias = config.getInitParameter("keyAlias");
        }
        else { 
            //properties
            if(propPath.startsWith("/WEB-INF")) {
                // Paths under /WEB-INF are resolved inside the web application; any other path is
                // opened as a plain file path.
                propPath = config.getServletContext().getRealPath(propPath);
            }
            try (FileInputStream fis = new FileInputStream(propPath)) {
                Properties prop = new Properties();
                prop.load(fis);
                keyStorePath = prop.getProperty("btw-wskit.ks.path");
                keyStoreType = prop.getProperty("btw-wskit.ks.type");
                encKsPasswd = prop.getProperty("btw-wskit.ks.passwd");
                keyAlias = prop.getProperty("btw-wskit.ks.alias");
            }
            catch (Exception e) {
                // A read failure is only printed, so all four settings stay null and are passed as
                // such to prepareKey, whose errors end up in exceptionAtInit.
                e.printStackTrace();
            }
        }

        if(keyStorePath != null && keyStorePath.startsWith("/WEB-INF")) {
            keyStorePath = config.getServletContext().getRealPath(keyStorePath);
        }
        
        // Set on every init, including re-inits from service; clearing exceptionAtInit makes INFO
        // show only the latest attempt's error.
        initializeTime = new Date().toString();
        exceptionAtInit = null;
        prepareKey(keyStorePath, keyStoreType, encKsPasswd, keyAlias);
    }

    public void prepareKey(String keyStorePath, String keyStoreType, String encKsPasswd, String keyAlias)
    {
        // Once a key is loaded, later init calls reload nothing; CLEAR nulls KM_KEY so the next
        // attempt reads the keystore again.
        if(KM_KEY == null) {
            try {
                //--- Set PrivateKey
                Object[] objs = initKeyStore(keyStorePath, keyStoreType, encKsPasswd);
                // initKeyStore either returns its two-element array or throws, so failures reach
                // the catch below.
                if(objs != null) {
                    KeyStore ks = (KeyStore)objs[0];
                    String ksPasswd = (String)objs[1];
                    PrivateKey wcryptoPrivKey = (PrivateKey) ks.getKey(keyAlias, ksPasswd.toCharArray());
                    // When the configured alias has no key entry, every alias is scanned and the
                    // last key entry wins; with aliases a (certificate only), b (key), c (key), c
                    // is used.
                    if (wcryptoPrivKey == null) {
                        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                            String aliasName = e.nextElement();
                            if (ks.isKeyEntry(aliasName)) {
                                wcryptoPrivKey = (PrivateKey) ks.getKey(aliasName, ksPasswd.toCharArray());
                                // Updating keyAlias keeps the certificate lookup below paired with
                                // the key actually chosen.
                                keyAlias = aliasName;
                            }
                        }
                    }
                    
                    // setupPrivateKey records its own failures instead of throwing, so the
                    // certificate steps still run; a failure there lands in the catch below and
                    // replaces exceptionAtInit.
                    setupPrivateKey(wcryptoPrivKey);

                    KM_CERT = ks.getCertificate(keyAlias);
                    KM_CERT_B64 = Base64.encode(KM_CERT.getEncoded());
                    KM_PUBKEY = KM_CERT.getPublicKey();
                }
            }
            catch (Exception e) {
                // The trace is kept as text so the INFO page can show why loading failed.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                exceptionAtInit = sw.toString();
                e.printStackTrace();
            }
            
            //--- Output #2: load info
            if(KM_CERT != null) {
                System.out.println("Initialize WCrypto key: " + ((X509Certificate)KM_CERT).getSubjectDN().toString() +
                        "(SN:" + ((X509Certificate)KM_CERT).getSerialNumber().toString(16) + " NotAfter: " + ((X509Certificate)KM_CERT).getNotAfter() + ")");
                if(KM_KEY != null) {
                    System.out.println(" Key Info: " + KM_KEY.getAlgorithm() + ", " + KM_KEY.getFormat());
                }
            }
        }
    }
    
    //----------------------------------------------------------------
    // Load : encKsPasswd - B64
    //----------------------------------------------------------------
    private Object[] initKeyStore(String ksPath, String ksType, String encKsPasswd) throws Exception
    {
        // Key Store Password
        if(encKsPasswd != null) {
            ENC_KS_PASSWD = Base64.decode(encKsPasswd);
        }
        // The password is decrypted with a fixed alias as the key-derivation seed, so the
        // configured value must have been produced by encryptKsPasswd with that same alias.
        String ksPasswd = SecurityUtil.decryptKsPasswd("btw-codeguard", encKsPasswd);

        KeyStore ks = KeyStore.getInstance(ksType);
        try (FileInputStream fis = new FileInputStream(ksPath)) {
            ks.load(fis, ksPasswd.toCharArray());
        }
        
        // The password is returned with the keystore because prepareKey uses it again to unlock
        // the key entry.
        return new Object[] {ks, ksPasswd};
    }

    //----------------------------------------------------------------
    // Key Store Profile. Convert PrivateKey to RSAPrivateKeyDorlato
    //----------------------------------------------------------------
    private void setupPrivateKey(PrivateKey privateKey)
    {
        try {
            // First attempt parses the PKCS#8 encoding and rebuilds the key from modulus and
            // private exponent only; if parsing fails, the encoded bytes are passed directly
            // instead.
            RSAPrivateKey pkcs8Key = new PKCS8PrivateKeyDorlato(privateKey.getEncoded());
            KM_KEY = new RSAPrivateKeyDorlato(pkcs8Key.getModulus(), pkcs8Key.getPrivateExponent());
        }
        catch (Exception e) {
            try {
                KM_KEY = new RSAPrivateKeyDorlato(privateKey.getEncoded());
            }
            catch (Exception ee) {
                ee.printStackTrace();
                // KM_KEY keeps its previous value here, which is null on the prepareKey path.
                System.out.println(" Key init error, check CODEGUARD_KM_KEY: " + ee);
                StringWriter sw = new StringWriter();
                ee.printStackTrace(new PrintWriter(sw));
                exceptionAtInit = sw.toString();
            }
        }
    }

    //----------------------------------------------------------------
    // Key Store Profile methods
    //----------------------------------------------------------------
    public static RSAPrivateKey getPrivateKey()
    {
        // Null until prepareKey succeeds, and again after CLEAR.
        return KM_KEY;
    }

    public static PublicKey getPublicKey()
    {
        return KM_PUBKEY;
    }

    //############################################################
    // Service
    //############################################################
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        // Every reply is declared HTML, including the bare Base64 certificate.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();

        // CMD must match exactly and in upper case; any other value, or none, falls through to the
        // certificate reply.
        if("INFO".equals(request.getParameter("CMD"))) {
            processGetInfo(out);
        }
        else if("TEST".equals(request.getParameter("CMD"))) {
            processTest(out);
        }
        else if("CLEAR".equals(request.getParameter("CMD"))) {
            processClear(out);
        }
        else {
            // Re-running init reloads only when KM_KEY is null, because prepareKey skips
            // otherwise.
            if((KM_CERT == null) || (KM_KEY == null)) {
                //--- Re-init when the certificate is requested
                statusInfo = "try to re-initialize key";
                try {
                    init(getServletConfig());
                    // "re-init ok" only means init returned; key-loading errors are caught inside
                    // prepareKey and show up in exceptionAtInit, not here.
                    statusInfo = "\nre-init ok";
                } catch (ServletException e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    statusInfo += "\n" + sw.toString();
                }
            }
            
            // The response body is the Base64 certificate alone, or a fixed marker while it is not
            // loaded.
            if(KM_CERT_B64 != null) {
                out.print(KM_CERT_B64);
            }
            else {
                out.print("KM_CERT_IS_NOT_READY");
            }
        }
        
        out.close();
    }
    
    /**
     * exceptionAtInit stays until the next init or CLEAR, while the two last-exception strings and
     * statusInfo are shown once and cleared.
     */
    void processGetInfo(PrintWriter out) 
    {
        out.print("<html><head>WCrypto env.</head><body>");
        if(KM_CERT != null) {
            out.print("<p><pre>Certificate: \n" + KM_CERT + "</pre></p>");
        }
        else {
            out.print("<p>Certificate is not ready</p>");
        }
        
        if(KM_KEY != null) {
            out.print("<p><pre>Key: \n" + KM_KEY + "</pre></p>");
        }
        else {
            out.print("<p>Key is not ready</p>");
        }

        out.print("<p><pre>RSA Provider: \nBTW-Crypto 1.0.4</pre></p>");
        out.print("<p><pre>Initialize Time: \n" + initializeTime + "</pre></p>");
        
        if(exceptionAtInit != null) {
            out.print("<p><pre>Initialization Exception: \n" + exceptionAtInit + "</pre></p>");
        }

        if(lastException1 != null) {
            out.print("<p><pre>Last Exception 1: \n" + lastException1 + "</pre></p>");
            lastException1 = null;
        }
        
        if(lastException2 != null) {
            out.print("<p><pre>Last Exception 2: \n" + lastException2 + "</pre></p>");
            lastException2 = null;
        }
        
        if(statusInfo != null) {
            out.print("<p><pre>Status Info: \n" + statusInfo + "</pre></p>");
            statusInfo = null;
        }

        out.print("</body></html>");
    }

    //--- Self Decrypt/Encrypt Test
    void processTest(PrintWriter out) 
    {
        out.print("<html><head>WCrypto test</head><body>");
        if((KM_CERT != null) && (KM_KEY != null)) {
            //--- #1. Encrypt/Decrypt
            String plain = "1234";
            WCryptoKA wcrypto = new WCryptoKA();
            String encData = wcrypto.encrypt(plain);
            String decData = wcrypto.decrypt(encData);
            out.print("<p><pre>");
            out.print("plain text : " + plain);
            out.print("\ncipher text: " + encData);
            out.print("\ndec text: " + decData);
            out.print("</pre></p>");

            encData = "WSKIT_ENCC|Og28R9RNVc6tX2G3vJzuNYKnjheW0Q1GHnmFDjWHhwp3lPSCqI0+Ezw0a1IyudELSOsNXWj/tWMUL8nkDevf+O3zczGuecAMwVU+k7IUr9R1lJyq1Ivk5qrcmgnXlBMbMXbVd6QIB8vONdh/QHILCIx2G+1u5wslnyCBtJgv228=|AyYk5AKXhz2R4ngPWqw+eg==";
            decData = wcrypto.decrypt(encData);
            out.print("<p><pre>");
            out.print("\ncipher text: " + encData);
            out.print("\ndec text: " + decData);
            out.print("</pre></p>");
        }
        else {
            out.print("<p>Key is not ready</p>");
        }

        out.print("</body></html>");
    }

    /**
     * Nulling key and certificates makes the next default request re-initialize; the diagnostic
     * strings become empty rather than null, so INFO still prints their headings once. statusInfo
     * and KM_PUBKEY are left untouched.
     */
    void processClear(PrintWriter out) 
    {
        out.print("<html><head>WCrypto clear</head><body>");
        KM_KEY = null;
        KM_CERT = null;
        KM_CERT_B64 = null;
        exceptionAtInit = "";
        lastException1 = "";
        lastException2 = "";
        out.print("<p>OK</p>");
        out.print("</body></html>");
    }
}
