-- Example dictionary for stubs/schema.sql: one entity CELL, an ordinary time-series table
-- CELL_TRAFFIC and a secondary key time-series table CELL_CARRIER, with KPIs over both.
INSERT INTO wmn_entity VALUES (1, 'CELL', 'CELL_FDN', 'WM_CELL');

INSERT INTO wmd_dict_table VALUES (1, 'CELL_TRAFFIC', 'Y', 0);
INSERT INTO wmd_dict_table VALUES (2, 'CELL_CARRIER', 'Y', 0);
INSERT INTO wmd_dict_table_secondary_keys VALUES (2);
-- CELL_CARRIER has no table group and no file type: the outer joins keep its fields.
INSERT INTO wmd_table_group VALUES (1, 15);
INSERT INTO wm_file_control VALUES (100, 'CELL_15MIN');
INSERT INTO wm_file_control VALUES (101, 'CELL_HOURLY');
INSERT INTO wm_file_table_map VALUES (1, 100);
INSERT INTO wm_file_table_map VALUES (1, 101);

-- Stored columns (C) and one UDC (U).
INSERT INTO wmd_dict_field VALUES (1, 'CALLS', 11, 'C', 'NUMBER', 'CALLS', 1, 'SUM');
INSERT INTO wmd_dict_field VALUES (1, 'DROPS', 12, 'C', 'NUMBER', 'DROPS', 1, 'SUM');
INSERT INTO wmd_dict_field VALUES (1, 'CARRIER_CALLS', 13, 'C', 'NUMBER', 'CARRIER_CALLS', 2, 'SUM');
INSERT INTO wmd_dict_field VALUES (1, 'CARRIER_DROPS', 14, 'C', 'NUMBER', 'CARRIER_DROPS', 2, 'SUM');
INSERT INTO wmd_dict_field VALUES (1, 'CALL_SHARE', 106, 'U', 'NUMBER', NULL, NULL, 'AVG');

-- KPIs: K is a calc, U a UDC; vendor 5 makes a vendor group.
INSERT INTO wmd_field_def VALUES (101, 1, 'K', 'NUMBER', 'AVG');
INSERT INTO wmd_field_def VALUES (102, 1, 'K', 'NUMBER', 'SUM');
INSERT INTO wmd_field_def VALUES (103, 1, 'K', 'NUMBER', 'SUM');
INSERT INTO wmd_field_def VALUES (104, 1, 'K', 'NUMBER', 'AVG');
INSERT INTO wmd_field_def VALUES (105, 1, 'K', 'NUMBER', 'SUM');
INSERT INTO wmd_field_def VALUES (106, 1, 'U', 'NUMBER', 'AVG');
INSERT INTO wmd_kpi_cache VALUES (101, 0, '{DROPS} / {CALLS}', 'DROP_RATE');
INSERT INTO wmd_kpi_cache VALUES (102, 0, '{&CARRIER_CALLS}', 'CARRIER_CALLS_PEG');
INSERT INTO wmd_kpi_cache VALUES (103, 0, '{&CARRIER_DROPS}', 'CARRIER_DROPS_PEG');
INSERT INTO wmd_kpi_cache VALUES (104, 0, '{CARRIER_DROPS_PEG} / {CARRIER_CALLS_PEG}', 'CARRIER_DROP_RATE');
INSERT INTO wmd_kpi_cache VALUES (105, 5, '{CARRIER_CALLS} * 2', 'VENDOR_CARRIER_CALLS');
INSERT INTO wmd_kpi_cache VALUES (106, 0, '{CALLS} * 100 / {DROPS}', 'CALL_SHARE');
-- The UDC has no uuid mapping: the outer join keeps it.
INSERT INTO vmm_tp_field_mapping VALUES (101, 'uuid-drop-rate');
INSERT INTO vmm_tp_field_mapping VALUES (102, 'uuid-carrier-calls');
INSERT INTO vmm_tp_field_mapping VALUES (103, 'uuid-carrier-drops');
INSERT INTO vmm_tp_field_mapping VALUES (104, 'uuid-carrier-drop-rate');
INSERT INTO vmm_tp_field_mapping VALUES (105, 'uuid-vendor-carrier-calls');
INSERT INTO wm_column_alias VALUES ('CELL_DBH', 'CALL_SHARE', 'CALL_SHR');
