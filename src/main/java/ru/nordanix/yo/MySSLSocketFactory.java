package ru.nordanix.yo;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** An SSL socket factory that trusts the certificates of the given trust store. */
public class MySSLSocketFactory extends SSLSocketFactory
{
    public MySSLSocketFactory(KeyStore truststore) throws GeneralSecurityException
    {
        super(truststore);
    }
}
