CREATE TABLE cmdb_class (
    class_id VARCHAR(50) PRIMARY KEY,
    class_name VARCHAR(200) NOT NULL,
    class_level BIGINT NOT NULL,
    p_class_id VARCHAR(50)
);

CREATE TABLE cmdb_attribute (
    attribute_id VARCHAR(50) PRIMARY KEY,
    attribute_name VARCHAR(200) NOT NULL,
    attribute_text VARCHAR(200) NOT NULL,
    attribute_type VARCHAR(50) NOT NULL
);

CREATE TABLE cmdb_class_attribute_map (
    class_id VARCHAR(50) NOT NULL,
    attribute_id VARCHAR(50) NOT NULL,
    PRIMARY KEY (class_id, attribute_id)
);

CREATE TABLE cmdb_ci (
    ci_id VARCHAR(50) PRIMARY KEY,
    ci_no VARCHAR(50) NOT NULL,
    ci_name VARCHAR(200) NOT NULL,
    ci_status VARCHAR(50) NOT NULL,
    ci_desc TEXT NOT NULL,
    class_id VARCHAR(50) NOT NULL
);

CREATE TABLE cmdb_ci_value (
    ci_id VARCHAR(50) NOT NULL,
    attribute_id VARCHAR(50) NOT NULL,
    value TEXT
);

-- condition: JSON such as {"unit":"day","option":"before","period":3}
CREATE TABLE cmdb_class_notification (
    class_id VARCHAR(50) NOT NULL,
    attribute_id VARCHAR(50) NOT NULL,
    attribute_order BIGINT NOT NULL DEFAULT 0,
    condition TEXT NOT NULL,
    target_attribute_id VARCHAR(50) NOT NULL
);

CREATE TABLE cmdb_user (
    user_key VARCHAR(50) PRIMARY KEY,
    user_name VARCHAR(200),
    email VARCHAR(200) NOT NULL
);

CREATE TABLE notification (
    notification_id VARCHAR(50) PRIMARY KEY,
    user_key VARCHAR(50) NOT NULL,
    subject TEXT NOT NULL,
    content TEXT NOT NULL,
    notify_type VARCHAR(50) NOT NULL,
    create_user_key VARCHAR(50),
    create_dt TIMESTAMP NOT NULL
);
