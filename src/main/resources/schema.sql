CREATE TABLE IF NOT EXISTS application_info (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    application_name VARCHAR(64) NOT NULL COMMENT '应用名称',
    app_code VARCHAR(64) NOT NULL COMMENT '应用编码, 转发路径的第一级',
    intranet_ip VARCHAR(64) COMMENT '内网ip',
    extranet_ip VARCHAR(64) COMMENT '外网ip',
    app_port VARCHAR(16) COMMENT '应用端口号',
    remark VARCHAR(255) COMMENT '备注',
    domain_name VARCHAR(128) COMMENT '域名',
    ip_type INT NOT NULL COMMENT '1:内网ip 2:外网ip 3:域名',
    need_prefix INT NOT NULL COMMENT '1:需要前缀 2:不需要前缀',
    status INT NOT NULL DEFAULT 1 COMMENT '1:正常 2:下线',
    view_id VARCHAR(32),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS push_config (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    app_code VARCHAR(64) NOT NULL UNIQUE COMMENT '应用编码',
    sign_code VARCHAR(64) COMMENT '短信签名编码',
    sms_client_code VARCHAR(64) COMMENT '推送云的clientCode'
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS push_url_info (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    request_url VARCHAR(255) NOT NULL UNIQUE COMMENT '去掉app code后的请求路径',
    cloud_url VARCHAR(255) NOT NULL COMMENT '推送云地址, 以app code开头的路径',
    add_param VARCHAR(64) COMMENT '加入签名编码的参数名',
    del_param VARCHAR(64) COMMENT '去掉的参数名'
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS system_param_config (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    param_key VARCHAR(64) NOT NULL UNIQUE COMMENT 'redis的key',
    param_value VARCHAR(2048) COMMENT 'redis的value'
) DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO system_param_config (param_key, param_value) VALUES
    ('rate_limiter_replenish_rate', '10'),
    ('rate_limiter_burst_capacity', '20');
