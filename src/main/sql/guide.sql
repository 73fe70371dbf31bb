-- The guide bundled with the app: the app's own guide row (sku mtrip_guides, type 'app', whose
-- language configuration is the default one) and one city guide, Oslo, selected, with its city,
-- bounding boxes, three subjects on the guide screen, their categories, six POIs with English
-- descriptions, opening hours, period types and sort keys. Ids of the server (ZIDMTRIP) link the rows.

INSERT INTO ZLANGUAGE (Z_PK, ZIDMTRIP, ZCODE, ZNAME, ZPOSITION, ZUSERLANGUAGE) VALUES
(1, 1, 'en', 'English', 1, 0),
(2, 2, 'no', 'Norsk', 2, 0);

INSERT INTO ZLANGUAGECONFITEM (Z_PK, ZIDMTRIP, ZLANGUAGECONF, ZLANGUAGE, ZDEFAULTLANGUAGE) VALUES
(1, 1, 1, 1, 1),
(2, 2, 1, 2, 0);

INSERT INTO ZGUIDE (Z_PK, ZIDMTRIP, ZSKU, ZNAME, ZGUIDETYPE, ZISSELECTED, ZDOWNLOADSTATUS, ZLANGUAGECONF, ZSUBJECTCONF,
    ZSCREENITEMCONF, ZSORTKEYCONF, ZPERIODTYPECONF, ZARTICLECATEGORYCONF, ZSOURCECONF, ZTAGCONF, ZHASCITYFILTER,
    ZHASCITYAREAFILTER) VALUES
(1, 1, 'mtrip_guides', 'Guides', 'app', 0, 1, 1, NULL, NULL, NULL, NULL, NULL, 1, NULL, 0, 0),
(2, 2, 'oslo', 'Oslo', 'city', 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0);

INSERT INTO ZREGIONTYPE (Z_PK, ZIDMTRIP, ZSKU) VALUES
(1, 1, 'city'),
(2, 2, 'city_area');

INSERT INTO ZCURRENCY (Z_PK, ZIDMTRIP, ZNAME, ZLONGNAME, ZSYMBOL, ZRATE) VALUES
(1, 840, 'USD', 'US dollar', '$', 1.0),
(2, 578, 'NOK', 'Norwegian krone', 'kr', 10.5);

INSERT INTO ZCITY (ZIDMTRIP, ZGUIDE, ZREGIONTYPE, ZSKU, ZNAME, ZISMAIN, ZCURRENCY, ZPOSITION) VALUES
(1, 2, 1, 'oslo', 'Oslo', 1, 578, 1);

INSERT INTO ZBOUNDINGBOX (Z_PK, ZMODELTYPE, ZMODELID, ZMINLATITUDE, ZMAXLATITUDE, ZMINLONGITUDE, ZMAXLONGITUDE,
    ZCENTERLATITUDE, ZCENTERLONGITUDE) VALUES
(1, 'guide', 2, 59.80, 60.00, 10.60, 10.90, 59.90, 10.75),
(2, 'city', 1, 59.80, 60.00, 10.60, 10.90, 59.90, 10.75);

INSERT INTO ZSORTKEY (Z_PK, ZIDMTRIP, ZSORTKEY, ZNAME) VALUES
(1, 1, 'name', 'Name'),
(2, 2, 'rating', 'Rating'),
(3, 3, 'distance', 'Distance');

INSERT INTO ZSORTKEYCONFITEM (Z_PK, ZIDMTRIP, ZSORTKEYCONF, ZSORTKEY, ZASCEND, ZDEFAULTKEY) VALUES
(1, 1, 1, 1, 1, 1),
(2, 2, 1, 2, 0, 0),
(3, 3, 1, 3, 1, 0);

INSERT INTO ZSUBJECT (Z_PK, ZIDMTRIP, ZNAME, ZTYPE, ZCOLOR, ZSYMBOL, ZISACTIVE) VALUES
(1, 1, 'Sights', 'general', '#1E88E5', 'a', 1),
(2, 2, 'Museums', 'general', '#8E24AA', 'b', 1),
(3, 3, 'Food and drink', 'general', '#F4511E', 'c', 1);

INSERT INTO ZSUBJECTCONFITEM (Z_PK, ZIDMTRIP, ZSUBJECTCONF, ZSUBJECT, ZPOSITION, ZSHOW_RATING, ZSHOW_ON_MAP, ZSHOW_PICTURE,
    ZIS_IN_GENIUS_FAV) VALUES
(1, 1, 1, 1, 1, 1, 1, 1, 1),
(2, 2, 1, 2, 2, 1, 1, 1, 1),
(3, 3, 1, 3, 3, 1, 1, 1, 0);

INSERT INTO ZGUIDESCREENITEM (Z_PK, ZIDMTRIP, ZSCREENITEMCONF, ZSUBJECT, ZPOSITION) VALUES
(1, 1, 1, 1, 1),
(2, 2, 1, 2, 2),
(3, 3, 1, 3, 3);

INSERT INTO ZCATEGORY (Z_PK, ZIDMTRIP, ZSUBJECT, ZNAME, ZSYMBOL, ZISSELECTED) VALUES
(1, 11, 1, 'Landmarks', 'a', 1),
(2, 12, 1, 'Parks', 'd', 1),
(3, 21, 2, 'Art and history', 'b', 1),
(4, 31, 3, 'Food halls', 'c', 1);

-- Durations are in minutes.
INSERT INTO ZSUBJECTCONFCATEGORYITEM (Z_PK, ZSUBJECTCONF, ZSUBJECTCONFITEM, ZCATEGORY, ZIS_IN_GENIUS, ZMAX_NUM_GENIUS,
    ZDURATION, ZINTENSITY_WEIGHT) VALUES
(1, 1, 1, 11, 1, 2, 60, 1),
(2, 1, 1, 12, 1, 1, 90, 1),
(3, 1, 2, 21, 1, 2, 120, 2),
(4, 1, 3, 31, 0, 1, 60, 1);

INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZCITY, ZSUBJECT, ZCATEGORY, ZLATITUDE, ZLONGITUDE, ZSINLAT, ZCOSLAT, ZSINLON,
    ZCOSLON, ZRATING, ZSTREET, ZHOUSENO, ZZIP, ZPHONE, ZHOMEPAGE, ZDURATION, ZISACTIVE, ZHIDDEN, ZFAVORITE,
    ZGEOFENCE_POSITION, ZNUMBEROFVOTES) VALUES
(1, 101, 'Oslo Opera House', 1, 1, 11, 59.90750, 10.75310, 0.865217061, 0.501397485, 0.186577191, 0.982440304, 4.7, 'Kirsten Flagstads plass', '1', '0150', '+47 21 42 21 21', 'https://www.operaen.no', 60, 1, 0, 0, 1, 18250),
(2, 102, 'Akershus Fortress', 1, 1, 11, 59.90710, 10.73630, 0.865213560, 0.501403525, 0.186289117, 0.982494969, 4.5, 'Akershus festning', NULL, '0150', NULL, NULL, 90, 1, 0, 0, 2, 9730),
(3, 103, 'Vigeland Sculpture Park', 1, 1, 12, 59.92700, 10.70090, 0.865387656, 0.501102988, 0.185682050, 0.982609880, 4.8, 'Nobels gate', '32', '0268', NULL, NULL, 90, 1, 0, 0, 3, 21400),
(4, 104, 'Munch Museum', 1, 2, 21, 59.90600, 10.75550, 0.865203934, 0.501420136, 0.186618344, 0.982432488, 4.4, 'Edvard Munchs plass', '1', '0194', '+47 23 49 35 00', 'https://www.munchmuseet.no', 120, 1, 0, 0, 4, 7650),
(5, 105, 'Fram Museum', 1, 2, 21, 59.90290, 10.69930, 0.865176803, 0.501466947, 0.185654610, 0.982615065, 4.6, 'Bygdoynesveien', '39', '0286', '+47 23 28 29 50', 'https://frammuseum.no', 90, 1, 0, 0, 5, 8120),
(6, 106, 'Mathallen Oslo', 1, 3, 31, 59.92220, 10.75200, 0.865345673, 0.501175485, 0.186558330, 0.982443886, 4.3, 'Vulkan', '5', '0178', NULL, NULL, 60, 1, 0, 0, 6, 5340);

-- The guide's active tour ancillary (4), whose tag 69 marks the places a geofence alert's list can show
-- (Poi.queryPoisByLocation): every place.
INSERT INTO ZANCILLARY (ZIDMTRIP, ZNAME, ZISACTIVE) VALUES
(4, 'Tours', 1);

INSERT INTO ZMODELTRAVELTAG (ZMODELID, ZMODELTYPE, ZTAG) VALUES
(101, 'poi', 69), (102, 'poi', 69), (103, 'poi', 69), (104, 'poi', 69), (105, 'poi', 69), (106, 'poi', 69);

-- Every place can be rated (ReviewQueries loads a place for its review only when ZREVIEWABLE=1).
UPDATE ZPOI SET ZREVIEWABLE=1;

INSERT INTO ZDESCRIPTION (Z_PK, ZIDMTRIP, ZPOI, ZLANGUAGE, ZTEXTHTML) VALUES
(1, 201, 101, 'en', '<p>The home of the Norwegian National Opera and Ballet. Walk up the sloping marble roof for a view over the Oslofjord.</p>'),
(2, 202, 102, 'en', '<p>A medieval castle and fortress above the harbour, with ramparts, gardens and two museums.</p>'),
(3, 203, 103, 'en', '<p>More than two hundred sculptures by Gustav Vigeland in Frogner Park, free to visit all year.</p>'),
(4, 204, 104, 'en', '<p>Paintings, prints and drawings by Edvard Munch in a thirteen-storey museum on the waterfront.</p>'),
(5, 205, 105, 'en', '<p>The polar ship Fram, sailed by Nansen and Amundsen, shown whole inside the museum on Bygdoy.</p>'),
(6, 206, 106, 'en', '<p>A food hall by the Akerselva river with small restaurants, cafes and Norwegian produce.</p>');

-- Opening hours of the museums: all year, 10:00 to 17:00, the Munch Museum closed on Mondays.
INSERT INTO ZOPERATIONHOURS (Z_PK, ZIDMTRIP, ZPOI, ZRANGETYPE, ZSTATE, ZSTARTHOUR, ZSTARTMINUTE, ZENDHOUR, ZENDMINUTE,
    ZMONDAY, ZTUESDAY, ZWEDNESDAY, ZTHURSDAY, ZFRIDAY, ZSATURDAY, ZSUNDAY) VALUES
(1, 301, 104, 'all_year', 'open', 10, 0, 17, 0, 0, 1, 1, 1, 1, 1, 1),
(2, 302, 105, 'all_year', 'open', 10, 0, 17, 0, 1, 1, 1, 1, 1, 1, 1);

INSERT INTO ZPERIODTYPE (Z_PK, ZIDMTRIP, ZNAME, ZISACCOMMODATION) VALUES
(1, 1, 'Morning', 0),
(2, 2, 'Afternoon', 0),
(3, 3, 'Evening', 0),
(4, 4, 'Accommodation', 1);

INSERT INTO ZPERIODTYPECONFITEM (Z_PK, ZPERIODTYPECONF, ZPERIODTYPE, ZPOSITION, ZCLOSEADDAFTERSELECTION) VALUES
(1, 1, 1, 1, 0),
(2, 1, 2, 2, 0),
(3, 1, 3, 3, 0),
(4, 1, 4, 4, 1);

INSERT INTO ZPERIODTYPESUBJECT (Z_PK, ZPERIODTYPE, ZSUBJECT) VALUES
(1, 1, 1), (2, 2, 1), (3, 1, 2), (4, 2, 2), (5, 2, 3), (6, 3, 3);

-- The bundled guide's content counts as imported (DatabaseMaintenance.isGuideInstalled).
INSERT INTO ZDATADOWNLOAD (Z_PK, ZFILE, ZSKU, ZIDMTRIP, ZTIMESTAMP) VALUES
(1, 'index', 'oslo', 2, 1700000000);

-- Both guides' source configuration and the app guide's legal pages, which the completeness check
-- (GuideQueries.isGuideComplete) counts.
INSERT INTO ZDATADOWNLOAD (Z_PK, ZFILE, ZIDMTRIP, ZTIMESTAMP) VALUES
(2, 'source_conf', 1, 1700000000);

INSERT INTO ZLEGAL (Z_PK, ZMODELTYPE, ZMODELID, ZLANGUAGE) VALUES
(1, 'privacy_policy', 1, 'en'),
(2, 'terms_conditions', 1, 'en');

-- Help articles of the more panel (article category 22), for every guide (no ZGUIDE), titled by their
-- English descriptions.
INSERT INTO ZARTICLECATEGORY (ZIDMTRIP, ZNAME) VALUES
(22, 'Help');

INSERT INTO ZARTICLE (ZIDMTRIP, ZARTICLECATEGORY, ZGUIDE, ZPOSITION) VALUES
(401, 22, NULL, 1),
(402, 22, NULL, 2);

INSERT INTO ZDESCRIPTION (ZIDMTRIP, ZARTICLE, ZLANGUAGE, ZSUBJECT, ZTEXTHTML) VALUES
(207, 401, 'en', 'Using the guide offline', '<p>Once a guide is downloaded, its places, map and trip work without a connection.</p>'),
(208, 402, 'en', 'Sharing your journal', '<p>Journal pictures and notes can be shared by e-mail or on social networks.</p>');

-- Streets of the street search (StreetQueries.searchStreets), in the city of the selected guide by its sku. ZKEY is
-- the street's index in the guide's street files (name_to_nodes_dat.PNG, coord_streets_node_dat.PNG).
INSERT INTO ZSTREETNAME (Z_PK, ZNAME, ZKEY, ZCITY) VALUES
(1, 'Karl Johans gate', '0', 'oslo'),
(2, 'Bogstadveien', '1', 'oslo'),
(3, 'Thorvald Meyers gate', '2', 'oslo'),
(4, 'Dronning Eufemias gate', '3', 'oslo');
