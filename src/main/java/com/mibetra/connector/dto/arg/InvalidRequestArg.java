/*
 * Holds an object's API name, its master field values in an untyped map, and detail values as
 * string pairs. The detail map defaults to an empty map that cannot be written to.
 */
package com.mibetra.connector.dto.arg;

import java.util.Collections;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class InvalidRequestArg {
    @Getter
    @Setter
    private String objAPIName;
    @Getter
    @Setter
    private Map masterFieldVal;
    @Getter
    @Setter
    private Map<String, String> detailFieldVals = Collections.emptyMap();
}
