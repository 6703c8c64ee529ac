/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package dravedor.web.service;

public class EsmAuthenticationManager {
}
