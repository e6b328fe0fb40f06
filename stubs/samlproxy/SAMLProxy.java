// Stand-in for the SAML attribute proxy (the real server cannot be had): a mutual-TLS HTTPS
// server at the url in config.properties that answers attribute queries from attributes.properties.
package samlproxy;

import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class SAMLProxy {
	static final String DIR = "stubs/samlproxy/";
	static final char[] PASSWORD = "changeit".toCharArray();

	public static HttpsServer start() throws Exception {
		Properties config = new Properties();
		config.load(SAMLProxy.class.getClassLoader().getResourceAsStream("config.properties"));
		URL url = new URL(config.getProperty("url"));
		Properties data = new Properties();
		data.load(new FileInputStream(DIR + "attributes.properties"));

		// one key store: the proxy's own key, and the client certificate it trusts
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(new FileInputStream(DIR + "proxy.jks"), PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
				sslParams.setNeedClientAuth(true);
				params.setSSLParameters(sslParams);
			}
		});
		server.createContext(url.getPath(), exchange -> {
			String body = EntityUtils.toString(new InputStreamEntity(exchange.getRequestBody()));
			Map<String, String> form = new HashMap<String, String>();
			for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
				form.put(pair.getName(), pair.getValue());
			}
			String attribute = form.get("AttributeName");
			String values = data.getProperty(form.get("SubjectId") + "." + attribute);
			System.out.println("Requester=" + form.get("Requester") + " SubjectId=" + form.get("SubjectId")
					+ " AttributeName=" + attribute + " -> " + values);
			HashMap<String, List<String>> answer = new HashMap<String, List<String>>();
			if (values != null) {
				answer.put(attribute, new ArrayList<String>(Arrays.asList(values.split(","))));
			}
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
			out.writeObject(answer);
			out.close();
		});
		server.start();
		System.out.println("SAML proxy stand-in listening at " + url);
		return server;
	}

	public static void main(String[] args) throws Exception {
		start();
	}
}
