// Stand-in for com.google.api.client.json.JsonFactory (Google API client). The stand-in Drive
// stores its metadata with org.json itself.
package com.google.api.client.json;

/** The JSON parser factory a Drive service is built with; unused by the local Drive. */
public class JsonFactory {
}
