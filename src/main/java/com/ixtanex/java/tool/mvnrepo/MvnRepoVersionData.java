/*
 * Mutable bean for an artifact's license, tags, home page, ranking, usage count, version rows and
 * update time; Lombok generates every getter and setter.
 */
package com.ixtanex.java.tool.mvnrepo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * mvnrepository.com 构件页面的元数据及版本列表
 */
@Getter
@Setter
public class MvnRepoVersionData {
    private String license;
    private List<String> tags;
    private String homePage;
    private String ranking;
    private int countUsedBy;
    private List<Version> versions;
    private long tsUpdate;
}
