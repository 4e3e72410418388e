// Stand-in for com.google.api.client.http.HttpTransport (Google API client), in the package the
// app's files name ("transport"). The stand-in Drive keeps its files locally, so nothing is sent.
package transport;

/** The HTTP transport a Drive service is built with; unused by the local Drive. */
public class HttpTransport {
}
