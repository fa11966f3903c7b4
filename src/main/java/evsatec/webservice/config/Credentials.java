package evsatec.webservice.config;

/**
 * The account RemoteDataService sends to the app's web services (UserId, Password). Placeholder
 * values: the web-service stand-in accepts any.
 */
public class Credentials {
    public static String userId = "app";
    public static String password = "app";
}
