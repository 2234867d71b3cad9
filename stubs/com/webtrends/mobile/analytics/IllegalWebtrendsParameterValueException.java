// Stand-in for the WebTrends mobile SDK (not served by any registry): thrown for a bad event parameter.
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {
    public IllegalWebtrendsParameterValueException(String message) {
        super(message);
    }
}
