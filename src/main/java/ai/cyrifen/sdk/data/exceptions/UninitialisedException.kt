/*
 * Exception whose message is built from the supplied property name.
 */
package ai.cyrifen.sdk.data.exceptions

public class UninitialisedException(propertyName: String) :
    Exception("$propertyName has not been initialised") {}
