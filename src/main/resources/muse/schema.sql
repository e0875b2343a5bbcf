-- PostgreSQL schema of the Muse servers (database musedb by default: the dbDatabase key of
-- world.cfg, login.cfg, patch.cfg and ecommerce.cfg).
-- Several INSERTs give no column list, so the column order matters.

-- login server (ClientLogon, ServerHandler)
CREATE TABLE guest (
  fullname varchar, age int, gender int, country int,
  username varchar PRIMARY KEY, password varchar,
  created timestamp, last_login timestamp,
  created_by varchar, modified timestamp, modified_by varchar,
  expires timestamp, status int);

CREATE TABLE session_log (
  sessionid bigint PRIMARY KEY,
  world_name varchar, server_eid int, username varchar, player_eid int,
  ip1 smallint, ip2 smallint, ip3 smallint, ip4 smallint,
  connect_time timestamp, connect_type int,
  disconnect_time timestamp, disconnect_type int);

-- world server (SqlEntityIO, ClientLogonWorker, LocalAdminPort, EntityTransfer,
-- UserEntityDeleter, EntityRegistrar); rows written by the world compiler in SQL mode
CREATE TABLE entity (
  eid int PRIMARY KEY, ownereid int, name varchar, corename varchar, parenteid int,
  iswizard boolean, version int, created timestamp,
  instance_data text,
  unban_date timestamp, privilege int DEFAULT 0);

-- password: the patch admin port's login (PatchAdminPort)
CREATE TABLE player (eid int, name varchar, username varchar, password varchar);

CREATE TABLE guest_detail (username varchar, basketeid int);

CREATE TABLE entity_user (corename varchar, version int,
  c3 varchar, c4 varchar, c5 varchar, c6 varchar, c7 varchar);

CREATE TABLE user_entitys (corename varchar, ownereid int);

-- e-commerce catalog (EcommerceDatabase, SqlProfiler)
CREATE TABLE products (productcode varchar PRIMARY KEY, name varchar, category varchar,
  imagepath varchar, price real, weight real, shortdesc varchar, brand varchar, sku varchar,
  color varchar, size varchar);

CREATE TABLE baskets (username varchar, productcode varchar, quantity int, type int);

CREATE TABLE entity_product (entityname varchar, productcode varchar, parent_name varchar,
  quantity varchar);

CREATE TABLE product_queries (sessionname varchar, entityname varchar, entitytype varchar,
  product varchar, query_time timestamp);

CREATE TABLE basket_operations (sessionname varchar, product varchar, entityname varchar,
  quantity int, operation int, op_time timestamp);

CREATE TABLE ad_results (sessionid int, entityname varchar, entityclass varchar,
  entityname2 varchar, duration int);
