/*
 * Immutable version row; Lombok's all-args constructor takes the six fields in declaration order,
 * so callers must pass them in that order.
 */
package com.ixtanex.java.tool.mvnrepo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * mvnrepository.com 版本表格中的一行
 */
@Getter
@AllArgsConstructor
public class Version {
    private String version;
    private String date;             // yyyyMMdd
    private String repository;
    private int usages;
    private String type;             // release/rc/beta等
    private String vulnerabilities;
}
