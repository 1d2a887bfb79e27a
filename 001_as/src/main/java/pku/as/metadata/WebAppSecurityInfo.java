package pku.as.metadata;

/**
 * Security information of one web application.
 */
public class WebAppSecurityInfo {
}
