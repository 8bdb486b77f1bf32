/*
 * Runs caller-supplied SQL strings against the database and returns the new or updated row's id as
 * a string. Inserts and updates go through JdbcTemplate, while single-row and list reads go
 * through DBMapper. The id comes either from the driver's generated keys or from a follow-up
 * select that the caller supplies. At startup the bean registers itself with
 * DBExecutorStrategyFactory as the default strategy, which is how other code reaches it.
 */
package com.mibetra.connector.dao;

import com.mibetra.connector.constant.DBProxyStrategyEnum;
import com.mibetra.connector.exception.CommonBaseException;

import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @description: default db executor
 */
@Component
public class DBDefaultExecutorStrategy implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DBDefaultExecutorStrategy.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private DBMapper dbMapper;

    @Transactional(rollbackFor = Exception.class)
    public String insertData(String insertSql, String selectIdSql) {
        // A null or empty id query means the table must generate its own key, so the generated-key
        // variant below is used instead.
        if (StringUtils.isEmpty(selectIdSql)) {
            // use id auto increase field
            return insertData(insertSql);
        }
        //insert db
        int update = jdbcTemplate.update(insertSql);
        if (update > 0) {
            // The id is the first value of the single row the id query returns: a row {ID=42}
            // yields "42", while no row or a null or empty value raises an error.
            Map<String, Object> objectMap = loadData(selectIdSql);
            if (!CollectionUtils.isEmpty(objectMap) && !StringUtils.isEmpty(objectMap.values().stream().findFirst().get())) {
                return String.valueOf(objectMap.values().stream().findFirst().get());
            } else {
                throw CommonBaseException.errorException(String.format("数据插入后反查Id为空,请检查配置,异常查询sql:%s", selectIdSql));
            }
        } else {
            log.info("execute insertSql:{},selectIdSql:{}", insertSql, selectIdSql);
            throw CommonBaseException.errorException(String.format("数据插入异常,异常sql:%s", insertSql));
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public String insertData(String insertSql) {
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        // The statement is prepared with RETURN_GENERATED_KEYS so the driver returns keys; getKeys
        // fails if keys were generated for more than one row.
        int update = jdbcTemplate.update(connection -> connection.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS), keyHolder);
        if (update > 0) {
            if (CollectionUtils.isEmpty(keyHolder.getKeys()) || StringUtils.isEmpty(keyHolder.getKeys().values().stream().findFirst().get())) {
                throw CommonBaseException.errorException("数据插入后反查Id为空,请检查对应的数据库以及对应的表是否支持自增长的主键字段配置");
            }
            return String.valueOf(keyHolder.getKeys().values().stream().findFirst().get());
        } else {
            log.info("execute insertSql:{}", insertSql);
            throw CommonBaseException.errorException(String.format("数据插入异常,异常sql:%s", insertSql));
        }
    }

    /**
     * A zero-row update is only logged and is not treated as an error.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateData(String updateSql) {
        // update db
        int update = jdbcTemplate.update(updateSql);
        if (update <= 0) {
            log.warn("execute update not effect,update rows is 0, updateSql:{}", updateSql);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public String updateData(String updateSql, String selectIdSql) {
        // update db
        int update = jdbcTemplate.update(updateSql);
        if (update <= 0) {
            log.warn("execute update not effect,update rows is 0, updateSql:{}", updateSql);
        }
        // The id query runs whatever the update count was, so an update that changed nothing still
        // returns an id if the row exists.
        Map<String, Object> objectMap = loadData(selectIdSql);
        if (!CollectionUtils.isEmpty(objectMap) && !StringUtils.isEmpty(objectMap.values().stream().findFirst().get())) {
            return String.valueOf(objectMap.values().stream().findFirst().get());
        } else {
            throw CommonBaseException.errorException(String.format("数据更新后反查Id为空,请检查配置,异常查询sql:%s", selectIdSql));
        }
    }

    /**
     * A single-row read through MyBatis: no match gives null, which the callers above treat as
     * empty, and more than one matching row makes MyBatis throw.
     */
    public Map<String, Object> loadData(String sql) {
        return dbMapper.executeLoadSql(sql);
    }

    public List<Map<String, Object>> queryData(String sql) {
        return dbMapper.executeQuerySql(sql);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        DBExecutorStrategyFactory.registerDbExecutorStrategy(DBProxyStrategyEnum.DEFAULT_STRATEGY, this);
    }
}
