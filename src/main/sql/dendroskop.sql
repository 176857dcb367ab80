-- Bundled database of the app (assets/db/dendroskop.db, built from this file by the pom with sqlite3).
-- The reference figures below (species, form factors, Gompertz curves, large-timber factors) are SAMPLES
-- for building and testing the app, not the published forestry tables.

CREATE TABLE areas (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, thickness NUMERIC, created TEXT, modified TEXT);
CREATE TABLE measurements (_id INTEGER PRIMARY KEY, area_id INTEGER, ordinal INTEGER, species_id INTEGER,
  caption TEXT, amount REAL, amount2 REAL, height REAL, thickness REAL, intensity REAL, created TEXT);
CREATE TABLE measurement_locations (_id INTEGER PRIMARY KEY, area_id INTEGER, ordinal INTEGER,
  latitude REAL, longitude REAL, created TEXT);
CREATE TABLE species (_id INTEGER PRIMARY KEY, shortname TEXT, group_id TEXT, color TEXT, ordinal INTEGER);
CREATE TABLE species_factors (group_id TEXT, height INTEGER, factor REAL);
CREATE TABLE gompertz_factors (height_volume TEXT, group_id TEXT, bonitation TEXT, age_min INTEGER,
  age_max INTEGER, factor_a REAL, factor_b REAL, factor_c REAL, factor_d REAL, ordinal INTEGER);
CREATE TABLE ibl_factors (density TEXT, group_id TEXT, age_min INTEGER, age_max INTEGER, ibl_factor REAL);
CREATE TABLE species_ages (_id INTEGER PRIMARY KEY, area_id INTEGER, caption TEXT, age INTEGER, created TEXT);
CREATE TABLE growths_settings (_id INTEGER PRIMARY KEY, density INTEGER, brutto TEXT, created TEXT);

-- species: shortname (the key other apps send), group, colour as hex rrggbb, display order
INSERT INTO species VALUES
  (1, 'SO', 'SO', 'd62728', 0),
  (2, 'MD', 'SO', 'ff7f0e', 1),
  (3, 'SW', 'SW', '2ca02c', 2),
  (4, 'DB', 'DB', '8c564b', 3),
  (5, 'BRZ', 'BRZ', '1f77b4', 4);

-- species_factors: form factor by height (m), per group
INSERT INTO species_factors VALUES
  ('SO', 10, 0.55),
  ('SO', 20, 0.49),
  ('SO', 30, 0.46),
  ('SO', 40, 0.44),
  ('SW', 10, 0.55),
  ('SW', 20, 0.49),
  ('SW', 30, 0.46),
  ('SW', 40, 0.44),
  ('DB', 10, 0.55),
  ('DB', 20, 0.49),
  ('DB', 30, 0.46),
  ('DB', 40, 0.44),
  ('BRZ', 10, 0.528),
  ('BRZ', 20, 0.47),
  ('BRZ', 30, 0.442),
  ('BRZ', 40, 0.422);

-- gompertz_factors: a*exp(-b*exp(-c*age))+d; H height (m), V volume (m3/ha), S total production (m3/ha);
-- bonitations I (tallest) to III in ordinal order
INSERT INTO gompertz_factors VALUES
  ('H', 'SO', 'I', 20, 140, 32.0, 3.0, 0.03, 0, 1),
  ('H', 'SO', 'II', 20, 140, 26.9, 3.0, 0.03, 0, 2),
  ('H', 'SO', 'III', 20, 140, 21.8, 3.0, 0.03, 0, 3),
  ('V', 'SO', 'I', 20, 140, 620.0, 6.0, 0.04, 0, 1),
  ('V', 'SO', 'II', 20, 140, 520.8, 6.0, 0.04, 0, 2),
  ('V', 'SO', 'III', 20, 140, 421.6, 6.0, 0.04, 0, 3),
  ('S', 'SO', 'I', 20, 140, 870.0, 5.0, 0.035, 0, 1),
  ('S', 'SO', 'II', 20, 140, 730.8, 5.0, 0.035, 0, 2),
  ('S', 'SO', 'III', 20, 140, 591.6, 5.0, 0.035, 0, 3),
  ('H', 'SW', 'I', 20, 140, 35.2, 3.0, 0.03, 0, 1),
  ('H', 'SW', 'II', 20, 140, 29.6, 3.0, 0.03, 0, 2),
  ('H', 'SW', 'III', 20, 140, 23.9, 3.0, 0.03, 0, 3),
  ('V', 'SW', 'I', 20, 140, 682.0, 6.0, 0.04, 0, 1),
  ('V', 'SW', 'II', 20, 140, 572.9, 6.0, 0.04, 0, 2),
  ('V', 'SW', 'III', 20, 140, 463.8, 6.0, 0.04, 0, 3),
  ('S', 'SW', 'I', 20, 140, 957.0, 5.0, 0.035, 0, 1),
  ('S', 'SW', 'II', 20, 140, 803.9, 5.0, 0.035, 0, 2),
  ('S', 'SW', 'III', 20, 140, 650.8, 5.0, 0.035, 0, 3),
  ('H', 'DB', 'I', 20, 140, 30.4, 3.0, 0.03, 0, 1),
  ('H', 'DB', 'II', 20, 140, 25.5, 3.0, 0.03, 0, 2),
  ('H', 'DB', 'III', 20, 140, 20.7, 3.0, 0.03, 0, 3),
  ('V', 'DB', 'I', 20, 140, 589.0, 6.0, 0.04, 0, 1),
  ('V', 'DB', 'II', 20, 140, 494.8, 6.0, 0.04, 0, 2),
  ('V', 'DB', 'III', 20, 140, 400.5, 6.0, 0.04, 0, 3),
  ('S', 'DB', 'I', 20, 140, 826.5, 5.0, 0.035, 0, 1),
  ('S', 'DB', 'II', 20, 140, 694.3, 5.0, 0.035, 0, 2),
  ('S', 'DB', 'III', 20, 140, 562.0, 5.0, 0.035, 0, 3),
  ('H', 'BRZ', 'I', 20, 140, 27.2, 3.0, 0.03, 0, 1),
  ('H', 'BRZ', 'II', 20, 140, 22.8, 3.0, 0.03, 0, 2),
  ('H', 'BRZ', 'III', 20, 140, 18.5, 3.0, 0.03, 0, 3),
  ('V', 'BRZ', 'I', 20, 140, 527.0, 6.0, 0.04, 0, 1),
  ('V', 'BRZ', 'II', 20, 140, 442.7, 6.0, 0.04, 0, 2),
  ('V', 'BRZ', 'III', 20, 140, 358.4, 6.0, 0.04, 0, 3),
  ('S', 'BRZ', 'I', 20, 140, 739.5, 5.0, 0.035, 0, 1),
  ('S', 'BRZ', 'II', 20, 140, 621.2, 5.0, 0.035, 0, 2),
  ('S', 'BRZ', 'III', 20, 140, 502.9, 5.0, 0.035, 0, 3);

-- ibl_factors: large-timber share by density class (labels of R.array.growths_densities), group and age
INSERT INTO ibl_factors VALUES
  ('1,0', 'SO', 1, 40, 0.0),
  ('1,0', 'SO', 41, 80, 0.25),
  ('1,0', 'SO', 81, 300, 0.5),
  ('1,0', 'SW', 1, 40, 0.0),
  ('1,0', 'SW', 41, 80, 0.25),
  ('1,0', 'SW', 81, 300, 0.5),
  ('1,0', 'DB', 1, 40, 0.0),
  ('1,0', 'DB', 41, 80, 0.25),
  ('1,0', 'DB', 81, 300, 0.5),
  ('1,0', 'BRZ', 1, 40, 0.0),
  ('1,0', 'BRZ', 41, 80, 0.25),
  ('1,0', 'BRZ', 81, 300, 0.5),
  ('0,8', 'SO', 1, 40, 0.0),
  ('0,8', 'SO', 41, 80, 0.237),
  ('0,8', 'SO', 81, 300, 0.475),
  ('0,8', 'SW', 1, 40, 0.0),
  ('0,8', 'SW', 41, 80, 0.237),
  ('0,8', 'SW', 81, 300, 0.475),
  ('0,8', 'DB', 1, 40, 0.0),
  ('0,8', 'DB', 41, 80, 0.237),
  ('0,8', 'DB', 81, 300, 0.475),
  ('0,8', 'BRZ', 1, 40, 0.0),
  ('0,8', 'BRZ', 41, 80, 0.237),
  ('0,8', 'BRZ', 81, 300, 0.475),
  ('0,6', 'SO', 1, 40, 0.0),
  ('0,6', 'SO', 41, 80, 0.225),
  ('0,6', 'SO', 81, 300, 0.45),
  ('0,6', 'SW', 1, 40, 0.0),
  ('0,6', 'SW', 41, 80, 0.225),
  ('0,6', 'SW', 81, 300, 0.45),
  ('0,6', 'DB', 1, 40, 0.0),
  ('0,6', 'DB', 41, 80, 0.225),
  ('0,6', 'DB', 81, 300, 0.45),
  ('0,6', 'BRZ', 1, 40, 0.0),
  ('0,6', 'BRZ', 41, 80, 0.225),
  ('0,6', 'BRZ', 81, 300, 0.45),
  ('0,4', 'SO', 1, 40, 0.0),
  ('0,4', 'SO', 41, 80, 0.212),
  ('0,4', 'SO', 81, 300, 0.425),
  ('0,4', 'SW', 1, 40, 0.0),
  ('0,4', 'SW', 41, 80, 0.212),
  ('0,4', 'SW', 81, 300, 0.425),
  ('0,4', 'DB', 1, 40, 0.0),
  ('0,4', 'DB', 41, 80, 0.212),
  ('0,4', 'DB', 81, 300, 0.425),
  ('0,4', 'BRZ', 1, 40, 0.0),
  ('0,4', 'BRZ', 41, 80, 0.212),
  ('0,4', 'BRZ', 81, 300, 0.425);
