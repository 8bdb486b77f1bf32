/*
 * Executes whole SQL strings built by callers: ${} pastes the text into the statement as is,
 * rather than binding it as a parameter the way #{} would.
 */
package com.mibetra.connector.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface DBMapper {

    @Select("${sqlStr}")
    Map<String, Object> executeLoadSql(@Param("sqlStr") String sql);

    @Select("${sqlStr}")
    List<Map<String, Object>> executeQuerySql(@Param("sqlStr") String sql);

}
