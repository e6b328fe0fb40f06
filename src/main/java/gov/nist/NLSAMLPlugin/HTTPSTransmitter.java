/*
 * Sends attribute queries to a remote service over mutually authenticated TLS and reads back a
 * Java-serialized map from attribute name to value list. The constructor first calls init, which
 * loads the target URL, the requester name and the two store passwords from config.properties on
 * the classpath. It then opens the client keystore and the truststore from the classpath and
 * builds one pooled HTTPS-only client. doPost reuses that client for every request: it posts three
 * form fields and deserializes the reply through a stream that accepts only a short list of
 * collection classes.
 */
package gov.nist.NLSAMLPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class HTTPSTransmitter {
	/**
	 * Built once by the constructor and shared by all doPost calls, so their connections come from
	 * a single pool.
	 */
	CloseableHttpClient httpClient;
	String url;
	URL TLScert;
	URL truststoreAddress;
	Properties prop;
	String TLSpassword;
	String truststorePass;
	/**
	 * Sent as the "Requester" form field on every request.
	 */
	String requestor;
	/**
	 * Read through getProxyURL; doPost posts to this address.
	 */
	String targetURL;
	/**
	 * The full set of class names that doPost's stream will resolve. A reply naming any other
	 * class is rejected before that class is loaded.
	 */
	static final List<String> ATTRIBUTE_MAP_CLASSES = Arrays.asList(
			"java.util.HashMap", "java.util.LinkedHashMap", "java.util.ArrayList", "java.util.LinkedList");
	
	public void init() throws IOException{
		ClassLoader classLoader = HTTPSTransmitter.class.getClassLoader();
	    TLScert = classLoader.getResource("abacClient.jks");
	    truststoreAddress = classLoader.getResource("truststore.jks");
		System.out.println("Path="+TLScert.getPath());
		InputStream input = classLoader.getResourceAsStream("config.properties");
		prop = new Properties();
    	prop.load(input);
    	input.close();
    	setRequestor((String)prop.get("reqeustor"));
    	setProxyURL((String)prop.get("url"));
    	// If either password property is absent, the field stays null and toCharArray throws in
    	// the constructor.
    	TLSpassword = prop.getProperty("TlskeyPassowrd");
		truststorePass = prop.getProperty("TrustStorePassowrd");
		
	}

	public HTTPSTransmitter() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException{
		super();
      // init must run first, because the store URLs and passwords used below are only set there.
      init();
      
      //the TLS client cert, which is on the local machine
      KeyStore keyStoreCli = KeyStore.getInstance(KeyStore.getDefaultType());
      InputStream keyStoreIn = TLScert.openStream();
      keyStoreCli.load(keyStoreIn, TLSpassword.toCharArray());
      keyStoreIn.close();
        
      //the trust store used to verify the remote server
      KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
      InputStream trustStoreIn = truststoreAddress.openStream();
      trustStore.load(trustStoreIn, truststorePass.toCharArray());
      trustStoreIn.close();
        
        SSLContext  sslcontext = SSLContexts.createDefault();
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password unlocks both the keystore and the private key inside it. The client
		// key therefore has to be protected with the store's password.
		keyManagerFactory.init(keyStoreCli, TLSpassword.toCharArray());
        
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        

        // The key managers provide the client certificate the server asks for. The trust managers
        // decide which server certificates are accepted.
        sslcontext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslcontext,
                SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        HttpClients.custom()
        .setSSLSocketFactory(sslsf)
        .build();
        

        // Only the "https" scheme is registered, so the connection manager rejects a plain http
        // target URL.
        Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .build();
        HttpClientConnectionManager ccm = new PoolingHttpClientConnectionManager( r );
        // The client takes its TLS setup from the registry held by this pooled manager.
        httpClient =  HttpClients.custom().setConnectionManager( ccm ).build();
  
    }
    
       
    @SuppressWarnings("unchecked")
	public Map<String, List<String>> doPost(String subjectId, String attribute) throws ClientProtocolException, IOException, ClassNotFoundException {
    	Map<String, List<String>> finalValue = null;
    	HttpPost httpPost = new HttpPost (getProxyURL());
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("Requester", getRequestor()));
        nvps.add(new BasicNameValuePair("SubjectId", subjectId));
        nvps.add(new BasicNameValuePair("AttributeName", attribute));
        httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        CloseableHttpResponse response2 = httpClient.execute(httpPost);
        try {
            System.out.println(response2.getStatusLine());
            HttpEntity entity2 = response2.getEntity();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            entity2.writeTo(baos);
            // the response body is a serialized attribute map: no other class is read
            ByteArrayInputStream byteIn = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream objectIn = new ObjectInputStream(byteIn) {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // resolveClass is called for each class descriptor in the stream. Throwing
                    // here stops readObject before an unlisted class is loaded or instantiated.
                    if (!ATTRIBUTE_MAP_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not part of an attribute map");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Generic types are not checked at runtime. A map whose values are not string lists
            // therefore passes this cast and fails only where a caller reads the values.
            finalValue = (Map<String, List<String>>) objectIn.readObject();
            // The body was already copied to the buffer. Consuming the entity closes its stream so
            // the pooled connection can be reused.
            EntityUtils.consume(entity2);
            return finalValue;
        } finally {
          // Runs even when deserialization throws, so the response and its connection are released
          // on every path.
          response2.close();
       }
    	
    	
    }
    
    
    /**
     * Only builds the transmitter, which checks config loading and TLS setup without sending a
     * request.
     */
    public static void main(String[] args) throws UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
		
		new HTTPSTransmitter();
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public String getRequestor() {
		return requestor;
	}


	public void setRequestor(String requestor) {
		this.requestor = requestor;
	}


	public String getProxyURL() {
		return targetURL;
	}


	public void setProxyURL(String targetURL) {
		this.targetURL = targetURL;
	}

	
}
