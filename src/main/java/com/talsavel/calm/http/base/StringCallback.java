/*
 * Callback for String results, matching HttpBody's default javaBean, which delivers the raw
 * response text.
 */
package com.talsavel.calm.http.base;

public abstract class StringCallback extends GenericCallback<String> {

}
