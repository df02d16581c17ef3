-- Schema of the shop's MS SQL Server database as far as the app's SQL (SqlRepository) names it,
-- loaded by the TDS stand-in (stubs/TdsServer.kt) into H2 in MSSQLServer mode. No rows: each test
-- inserts what it needs. Identity keys are where the app inserts (opis, orders, stocks); insert
-- into those without an explicit ID, since H2 does not move an identity past explicit values.

create table users (
    ID int identity primary key,
    ds_username nvarchar(50) not null,
    location_id int,
    rep_nal bit,
    rep_inv bit,
    s_in bit,
    in_ro bit,
    disabled bit,
    s_prog_set bit
);

create table locations (
    ID int primary key,
    location_name nvarchar(100),
    virtual bit default 0,
    default_ bit default 0,
    rounding int,
    default_ret_nac decimal(18, 2),
    default_ws_nac decimal(18, 2)
);

create table user_locations (
    ID int identity primary key,
    ds_username nvarchar(50) not null,
    location_id int not null,
    s_in bit,
    in_ro bit
);

create table companies (
    ID int identity primary key,
    vat_payer bit,
    default_vat int
);

create table producers (
    ID int primary key,
    full_name nvarchar(200)
);

create table items (
    ID int primary key,
    name nvarchar(200),
    barcode nvarchar(50),
    producer_id int,
    adg_code nvarchar(50),
    group_code nvarchar(50),
    other_codes nvarchar(200),
    item_group nvarchar(100),
    item_subgroup nvarchar(100),
    unit nvarchar(20),
    quant_in_pack int,
    quant_in_box decimal(18, 3),
    description1 nvarchar(500),
    description2 nvarchar(500),
    vat decimal(5, 2),
    nac_ret decimal(18, 2),
    nac_ws decimal(18, 2),
    price_ret decimal(18, 4),
    price1 decimal(18, 4),
    price_cur3 decimal(18, 4),
    last_price_in decimal(18, 4)
);

-- Full display names of items.
create table items_fn (
    ID int primary key,
    full_name nvarchar(400)
);

-- Extra barcodes of an item; barcodes_V joins them with the card barcode.
create table barcodes (
    ID int identity primary key,
    item_id int not null,
    barcode nvarchar(50) not null
);

create view barcodes_V (ID, barcode) as
    select ID, barcode from items where barcode is not null
    union
    select item_id, barcode from barcodes;

-- Stock on hand per item, lot and location.
create table nal (
    ID int identity primary key,
    item_id int not null,
    location_id int not null,
    full_name nvarchar(400),
    barcode nvarchar(50),
    lot nvarchar(30),
    exp_date date,
    producer nvarchar(200),
    quant decimal(18, 5)
);

-- Stocktake lines.
create table opis (
    ID bigint identity primary key,
    location_id int not null,
    item_id int,
    barcode nvarchar(15),
    group_code nvarchar(50),
    full_name nvarchar(400),
    nal_quant decimal(18, 5),
    opis_quant decimal(18, 5),
    mid bigint,
    cost decimal(18, 4),
    price_ret decimal(18, 4)
);

create table partners (
    ID int primary key,
    name nvarchar(200),
    tel_fax nvarchar(100),
    address nvarchar(300),
    type_supplier bit,
    pay_delay_days int
);

-- Documents; receipts have trans 'M'.
create table orders (
    ID int identity primary key,
    trans char(1) not null,
    location_id int,
    partner_id int,
    order_date datetime,
    reg_time datetime,
    reg_user nvarchar(50),
    ordnum nvarchar(20),
    sf nvarchar(50),
    comment nvarchar(300),
    vat int,
    vat_incl bit,
    pay_days int,
    payment_date datetime,
    oorder int,
    barter bit,
    returned bit,
    closed bit,
    summ_orig decimal(18, 2),
    summ_cost decimal(18, 2),
    summ_price decimal(18, 2),
    summ_price1 decimal(18, 2),
    summ_vat decimal(18, 2),
    summ_total decimal(18, 2)
);

-- Document lines.
create table stocks (
    ID int identity primary key,
    order_id int not null,
    item_id int not null,
    barcode nvarchar(15),
    quant decimal(18, 5),
    quant_sht smallint,
    price_inv decimal(18, 4),
    cost decimal(18, 4),
    price_ret decimal(18, 4),
    price_ws decimal(18, 4),
    lot nvarchar(30),
    exp_date date,
    nsh int,
    sbs int,
    prc int,
    mid int,
    reg_time datetime,
    reg_user nvarchar(50)
);
