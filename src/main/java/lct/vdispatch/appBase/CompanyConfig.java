/*
 * Holds the company's base server address as a static string that is not final, so it can be
 * reassigned at runtime.
 */
package lct.vdispatch.appBase;

public class CompanyConfig {

    public static String BASE_URL_COMPANY = "https://acme.dispatch.example:4443";
}
