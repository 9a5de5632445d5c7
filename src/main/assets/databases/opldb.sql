-- Rebuild (run in src/main/assets/databases): rm -f opldb.db && python3 -c "import sqlite3;c=sqlite3.connect('opldb.db');c.executescript(open('opldb.sql').read());c.commit()"
--
-- Source of the asset database opldb.db that SQLiteAssetHelper copies from assets/databases/.
--
-- The file is built with user_version 1. ModulesDbHelper passes version 2, so on first open
-- its onUpgrade runs case 1 ("1->2"). It creates and fills brandModels, moduleAdresses and
-- modelsModuleAdresses, inserts brand rows 118 ('GM') and one auto-numbered 'Chevrolet' (WMI
-- 'KL1'), and updates the brand with WMI '1GC'. This script therefore creates none of those
-- tables and keeps BrandID 118 free.
--
-- Descriptive texts are the public SAE J2012 / ISO 15031-6 wording; model-year letters follow
-- ISO 3779. The VIN pattern and parameter rows for Opel are a small stand-in that decodes the
-- test VIN W0LGT6E18B1234567.

PRAGMA user_version = 1;

-- ---------------------------------------------------------------------------------------------
-- brand: one row per WMI (first three VIN characters).
--   cons         - brand key used by getDtcDescription (brand.cons = 'Generic').
--   diag         - diagnostic family returned with a decoded VIN.
--   pattern_from - 0-based offset of the VIN slice compared with vindecode.Pattern
--                  (the query uses SUBSTR(vin, pattern_from + 1, pattern_len)).
--   pattern_len  - length of that slice. NULL for brands without vindecode rows.
-- AUTOINCREMENT because the upgrade inserts one row without an id.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE `brand` (
    `BrandID`      INTEGER PRIMARY KEY AUTOINCREMENT,
    `WMI`          TEXT,
    `name`         TEXT,
    `cons`         TEXT,
    `diag`         TEXT,
    `pattern_from` INTEGER,
    `pattern_len`  INTEGER
);

INSERT INTO `brand` (BrandID, WMI, name, cons, diag, pattern_from, pattern_len) VALUES
    -- Opel (WMI W0L): VIN pattern is the 4th character (offset 3, length 1).
    -- Models 1-3, 8, 9 and 12 of the upgrade belong to this id.
    (1,  'W0L', 'Opel',      'GM',      'GM',      3,    1),
    -- Holder of the generic SAE/ISO DTC descriptions (matched by cons = 'Generic').
    (2,  '',    'Generic',   'Generic', 'Generic', NULL, NULL),
    -- Chevrolet (WMI 1GC): models 10 and 11 (Orlando, Cruze) of the upgrade; the upgrade
    -- also runs UPDATE ... WHERE WMI = '1GC'. No VIN pattern: decoded by WMI + model year only.
    (31, '1GC', 'Chevrolet', 'GM',      'GM',      NULL, NULL);

-- ---------------------------------------------------------------------------------------------
-- brandparams: decoded values.
--   BrandID 0, ParamName 'modelyear': ParamKey is the 10th VIN character (ISO 3779),
--     ParamValue the model year. Serves every brand (both the pattern path and the WMI-only
--     fallback of getVehicleData). One 30-year cycle, 2001-2030, is stored.
--   BrandID 1 (Opel): values for the VIN pattern parameters below, keyed by the VIN slice(s)
--     listed in vindecodePatternsParamsVinChar.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE `brandparams` (
    `BrandID`    INTEGER NOT NULL,
    `ParamName`  TEXT    NOT NULL,
    `ParamKey`   TEXT    NOT NULL,
    `ParamValue` TEXT,
    PRIMARY KEY (`BrandID`, `ParamName`, `ParamKey`)
);

-- Model year: 1-9 = 2001-2009, A-Y = 2010-2030 (letters I, O, Q, U, Z and digit 0 unused).
INSERT INTO `brandparams` (BrandID, ParamName, ParamKey, ParamValue) VALUES
    (0, 'modelyear', '1', '2001'), (0, 'modelyear', '2', '2002'), (0, 'modelyear', '3', '2003'),
    (0, 'modelyear', '4', '2004'), (0, 'modelyear', '5', '2005'), (0, 'modelyear', '6', '2006'),
    (0, 'modelyear', '7', '2007'), (0, 'modelyear', '8', '2008'), (0, 'modelyear', '9', '2009'),
    (0, 'modelyear', 'A', '2010'), (0, 'modelyear', 'B', '2011'), (0, 'modelyear', 'C', '2012'),
    (0, 'modelyear', 'D', '2013'), (0, 'modelyear', 'E', '2014'), (0, 'modelyear', 'F', '2015'),
    (0, 'modelyear', 'G', '2016'), (0, 'modelyear', 'H', '2017'), (0, 'modelyear', 'J', '2018'),
    (0, 'modelyear', 'K', '2019'), (0, 'modelyear', 'L', '2020'), (0, 'modelyear', 'M', '2021'),
    (0, 'modelyear', 'N', '2022'), (0, 'modelyear', 'P', '2023'), (0, 'modelyear', 'R', '2024'),
    (0, 'modelyear', 'S', '2025'), (0, 'modelyear', 'T', '2026'), (0, 'modelyear', 'V', '2027'),
    (0, 'modelyear', 'W', '2028'), (0, 'modelyear', 'X', '2029'), (0, 'modelyear', 'Y', '2030');

-- Opel stand-in values: model from VIN chars 4-5 ("GT"), engine from VIN char 7 ("E").
INSERT INTO `brandparams` (BrandID, ParamName, ParamKey, ParamValue) VALUES
    (1, 'model',  'GT', 'Insignia'),
    (1, 'engine', 'E',  '2.0 CDTI');

-- ---------------------------------------------------------------------------------------------
-- VIN decoding chain used by getVehicleData step 1 and 2:
--   vindecode                      - pattern value a brand's VIN slice must equal
--   vindecodePatterns              - pattern -> brand NAME used to look up brandparams
--   vindecodePatternsParams        - parameters decoded for that pattern ('model', 'engine')
--   vindecodePatternsParamsVinChar - VIN slices (0-based charfrom, charlen) concatenated into
--                                    the brandparams.ParamKey of a parameter
-- ---------------------------------------------------------------------------------------------
CREATE TABLE `vindecode` (
    `vindecodeID` INTEGER PRIMARY KEY,
    `BrandID`     INTEGER NOT NULL,
    `Pattern`     TEXT    NOT NULL
);

-- Opel: 4th VIN character 'G' (offset 3, length 1 from brand row 1).
INSERT INTO `vindecode` (vindecodeID, BrandID, Pattern) VALUES
    (1, 1, 'G');

CREATE TABLE `vindecodePatterns` (
    `PatternID`   INTEGER PRIMARY KEY,
    `vindecodeID` INTEGER NOT NULL,
    `Brand`       TEXT    NOT NULL
);

INSERT INTO `vindecodePatterns` (PatternID, vindecodeID, Brand) VALUES
    (1, 1, 'Opel');

CREATE TABLE `vindecodePatternsParams` (
    `ParamID`   INTEGER PRIMARY KEY,
    `PatternID` INTEGER NOT NULL,
    `name`      TEXT    NOT NULL
);

INSERT INTO `vindecodePatternsParams` (ParamID, PatternID, name) VALUES
    (1, 1, 'model'),
    (2, 1, 'engine');

-- Slices are appended in row order; each parameter here uses a single slice.
CREATE TABLE `vindecodePatternsParamsVinChar` (
    `ParamID`  INTEGER NOT NULL,
    `charfrom` INTEGER,
    `charlen`  INTEGER
);

INSERT INTO `vindecodePatternsParamsVinChar` (ParamID, charfrom, charlen) VALUES
    (1, 3, 2),   -- model:  VIN chars 4-5 (W0L[GT]6E18B...) -> 'GT'
    (2, 6, 1);   -- engine: VIN char 7    (W0LGT6[E]18B...) -> 'E'

-- ---------------------------------------------------------------------------------------------
-- DTC descriptions: codes under the 'Generic' brand (BrandID 2), texts in dtcDesc.
-- langCode 'default' is returned for every device language.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE `dtcCodes` (
    `DTCCodeID` INTEGER PRIMARY KEY,
    `BrandID`   INTEGER NOT NULL,
    `DTCCode`   TEXT    NOT NULL
);

CREATE TABLE `dtcDesc` (
    `DTCCodeID` INTEGER NOT NULL,
    `desc`      TEXT    NOT NULL,
    `langCode`  TEXT    NOT NULL,
    PRIMARY KEY (`DTCCodeID`, `langCode`)
);

INSERT INTO `dtcCodes` (DTCCodeID, BrandID, DTCCode) VALUES
    (1, 2, 'P0101'),
    (2, 2, 'P0171'),
    (3, 2, 'P0300'),
    (4, 2, 'P0420'),
    (5, 2, 'B0001'),
    (6, 2, 'C0035'),
    (7, 2, 'U0100');

INSERT INTO `dtcDesc` (DTCCodeID, `desc`, langCode) VALUES
    (1, 'Mass or Volume Air Flow Circuit Range/Performance', 'default'),
    (2, 'System Too Lean (Bank 1)', 'default'),
    (3, 'Random/Multiple Cylinder Misfire Detected', 'default'),
    (4, 'Catalyst System Efficiency Below Threshold (Bank 1)', 'default'),
    (5, 'Driver Frontal Stage 1 Deployment Control', 'default'),
    (6, 'Left Front Wheel Speed Sensor Circuit', 'default'),
    (7, 'Lost Communication With ECM/PCM "A"', 'default');

-- ---------------------------------------------------------------------------------------------
-- DTC failure type byte (ISO 15031-6 / SAE J2012), read by getDtcInfo(1, "%02X").
--   dtcCategory: the ten categories given by the high nibble of the byte (0x0 - 0x9),
--                dtcCategoryID = high nibble + 1, all for BrandID 1.
--   dtcType:     individual byte values, dtcTypeHex as two uppercase hex digits.
--   *Resource columns name string resources in res/values/strings_dtc.xml.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE `dtcCategory` (
    `dtcCategoryID`       INTEGER PRIMARY KEY,
    `BrandID`             INTEGER NOT NULL,
    `dtcCategoryName`     TEXT    NOT NULL,
    `dtcCategoryResource` TEXT    NOT NULL
);

INSERT INTO `dtcCategory` (dtcCategoryID, BrandID, dtcCategoryName, dtcCategoryResource) VALUES
    (1,  1, 'General Failure Information',  'dtcCatGeneral'),      -- 0x0_
    (2,  1, 'General Electrical Failures',  'dtcCatElectrical'),   -- 0x1_
    (3,  1, 'General Signal Failures',      'dtcCatSignal'),       -- 0x2_
    (4,  1, 'FM/PWM Failures',              'dtcCatFmPwm'),        -- 0x3_
    (5,  1, 'System Internal Failures',     'dtcCatInternal'),     -- 0x4_
    (6,  1, 'System Programming Failures',  'dtcCatProgramming'),  -- 0x5_
    (7,  1, 'Algorithm Based Failures',     'dtcCatAlgorithm'),    -- 0x6_
    (8,  1, 'Mechanical Failures',          'dtcCatMechanical'),   -- 0x7_
    (9,  1, 'Bus Signal/Message Failures',  'dtcCatBus'),          -- 0x8_
    (10, 1, 'Component Failures',           'dtcCatComponent');    -- 0x9_

CREATE TABLE `dtcType` (
    `dtcTypeHex`    TEXT    NOT NULL,
    `dtcCategoryID` INTEGER NOT NULL,
    `dtcTypeDesc`   TEXT    NOT NULL,
    `dtcResource`   TEXT    NOT NULL,
    PRIMARY KEY (`dtcTypeHex`, `dtcCategoryID`)
);

INSERT INTO `dtcType` (dtcTypeHex, dtcCategoryID, dtcTypeDesc, dtcResource) VALUES
    -- 0x0_ general failure information
    ('00', 1,  'No Sub Type Information',                  'dtcType00'),
    ('01', 1,  'General Electrical Failure',               'dtcType01'),
    ('02', 1,  'General Signal Failure',                   'dtcType02'),
    ('03', 1,  'FM/PWM Failure',                           'dtcType03'),
    ('04', 1,  'System Internal Failure',                  'dtcType04'),
    ('05', 1,  'System Programming Failure',               'dtcType05'),
    ('06', 1,  'Algorithm Based Failure',                  'dtcType06'),
    ('07', 1,  'Mechanical Failure',                       'dtcType07'),
    ('08', 1,  'Bus Signal/Message Failure',               'dtcType08'),
    ('09', 1,  'Component Failure',                        'dtcType09'),
    -- 0x1_ general electrical failures
    ('11', 2,  'Circuit Short to Ground',                  'dtcType11'),
    ('12', 2,  'Circuit Short to Battery',                 'dtcType12'),
    ('13', 2,  'Circuit Open',                             'dtcType13'),
    ('16', 2,  'Circuit Voltage Below Threshold',          'dtcType16'),
    ('17', 2,  'Circuit Voltage Above Threshold',          'dtcType17'),
    ('1C', 2,  'Circuit Voltage Out of Range',             'dtcType1C'),
    -- 0x2_ general signal failures
    ('29', 3,  'Signal Invalid',                           'dtcType29'),
    -- 0x3_ FM/PWM failures
    ('31', 4,  'No Signal',                                'dtcType31'),
    -- 0x4_ system internal failures
    ('49', 5,  'Internal Electronic Failure',              'dtcType49'),
    -- 0x5_ system programming failures
    ('51', 6,  'Not Programmed',                           'dtcType51'),
    -- 0x6_ algorithm based failures
    ('64', 7,  'Signal Plausibility Failure',              'dtcType64'),
    -- 0x7_ mechanical failures
    ('71', 8,  'Actuator Stuck',                           'dtcType71'),
    -- 0x8_ bus signal/message failures
    ('87', 9,  'Missing Message',                          'dtcType87'),
    -- 0x9_ component failures
    ('96', 10, 'Component Internal Failure',               'dtcType96');
