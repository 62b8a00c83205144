/*
 * One page of data, with total counting every matching row, not just this page.
 */
package com.tormeria.mercury.server.model;

import lombok.Data;

/**
 * 分页结果
 */
@Data
public class PageResult<T> {
    private T pageData;

    private long total;
}
