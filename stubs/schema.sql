-- Stand-in schema: the tables of the field dictionary that the project's SQL and the stand-ins read,
-- in their plainest form, for the H2 replacement database.
CREATE TABLE wmn_entity (entity_id INT PRIMARY KEY, entity_name VARCHAR(64), fdn_attr VARCHAR(64), ent_table VARCHAR(64));
CREATE TABLE wmd_field_def (field_id INT PRIMARY KEY, entity_id INT, field_type VARCHAR(1), datatype VARCHAR(16), field_aggregator VARCHAR(16));
CREATE TABLE wmd_kpi_cache (field_id INT, vendor_id INT, expression VARCHAR(4000), field_name VARCHAR(128));
CREATE TABLE vmm_tp_field_mapping (field_id INT, uuid VARCHAR(64));
CREATE TABLE wmd_dict_table (table_id INT PRIMARY KEY, table_name VARCHAR(64), is_time_series VARCHAR(1), summary_id INT);
CREATE TABLE wmd_dict_table_secondary_keys (table_id INT);
CREATE TABLE wmd_dict_field (entity_id INT, field_name VARCHAR(128), field_id INT, field_type VARCHAR(1), field_datatype VARCHAR(16),
                             table_column VARCHAR(64), table_id INT, field_aggregator VARCHAR(16));
CREATE TABLE wmd_table_group (table_id INT, frequency_id INT);
CREATE TABLE wm_file_table_map (table_id INT, file_type_id INT);
CREATE TABLE wm_file_control (file_type_id INT, file_type VARCHAR(64));
CREATE TABLE wm_column_alias (context VARCHAR(64), full_name VARCHAR(128), column_alias VARCHAR(30));
