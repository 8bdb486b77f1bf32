/*
 * Name and database type of one registered data source.
 */
package com.mibetra.connector.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DataSourceInfo {
    private String name;
    private String dbType;
}
