/*
 * HttpException subtype adding no state; its constructors just pass through to the superclass.
 */
package com.vmware.beacon.exception;

import com.vmware.beacon.vim.exception.HttpException;

public class Item404Exception extends HttpException {

    public Item404Exception() {
    }

    public Item404Exception(String detailMessage) {
        super(detailMessage);
    }

}
