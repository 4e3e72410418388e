// Stand-in for com.google.api.client.http.HttpTransport (Google API client). The stand-in Drive
// keeps its files locally, so nothing is sent.
package com.google.api.client.http;

/** The HTTP transport a Drive service is built with; unused by the local Drive. */
public class HttpTransport {
}
