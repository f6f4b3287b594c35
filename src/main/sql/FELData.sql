-- The shipped word database FELData.db, which unnamed.WordDatabase queries.
-- tools/make-data.py builds it from this script at build time (into target/generated-assets, packed as an asset).
-- Media is a tree: ParentID 0 holds the categories, each category holds subcategories, and each
-- subcategory holds words at LevelDifficulty 1, 2 and 3 (four at 1, two each at 2 and 3). Categories and subcategories have
-- LevelDifficulty 0. Every media id also has an image and a sound in the media packs (level 0 and 1 shipped,
-- levels 2 and 3 downloaded), keyed by the media id.
-- The taught language is English (LanguageID 1); the user's language picks the translation.

CREATE TABLE Languages (
    LanguageID          integer PRIMARY KEY NOT NULL,
    LanguageCode        text NOT NULL,
    LanguageName        text NOT NULL,
    LanguageSupport     integer NOT NULL DEFAULT 1,
    MinSearchChars      integer NOT NULL DEFAULT 1,
    IsRTL               integer NOT NULL DEFAULT 0,
    LanguageCodeAndroid text NOT NULL,
    LanguageCodeSpeech  text NOT NULL,
    VoiceRecognition    integer NOT NULL DEFAULT 0 );

CREATE TABLE LangTrans (
    LangIDFrom integer NOT NULL,
    LangIDTo   integer NOT NULL,
    LangTitle  text NOT NULL );

CREATE TABLE Media (
    MediaID         integer PRIMARY KEY NOT NULL,
    ParentID        integer NOT NULL,
    LevelDifficulty integer NOT NULL DEFAULT 0 );

CREATE TABLE Words (
    MediaID    integer NOT NULL,
    LanguageID integer NOT NULL,
    Word       text NOT NULL,
    Phoneme    text NOT NULL DEFAULT '' );

CREATE TABLE Games (
    GameType integer NOT NULL,
    GameName text NOT NULL,
    LangCode text NOT NULL );

CREATE TABLE Notifications (
    MediaID integer PRIMARY KEY NOT NULL );

-- LanguageID, LanguageCode, LanguageName, LanguageSupport, MinSearchChars, IsRTL, LanguageCodeAndroid, LanguageCodeSpeech, VoiceRecognition
INSERT INTO Languages VALUES (1, 'en', 'English', 1, 1, 0, 'en', 'en-US', 1);
INSERT INTO Languages VALUES (2, 'de', 'Deutsch', 1, 2, 0, 'de', 'de-DE', 0);
INSERT INTO Languages VALUES (3, 'es', 'Español', 1, 2, 0, 'es', 'es-ES', 0);
INSERT INTO Languages VALUES (4, 'fr', 'Français', 1, 2, 0, 'fr', 'fr-FR', 0);

-- the name of language LangIDFrom written in language LangIDTo
INSERT INTO LangTrans VALUES (1, 1, 'English');
INSERT INTO LangTrans VALUES (1, 2, 'Englisch');
INSERT INTO LangTrans VALUES (1, 3, 'Inglés');
INSERT INTO LangTrans VALUES (1, 4, 'Anglais');
INSERT INTO LangTrans VALUES (2, 1, 'German');
INSERT INTO LangTrans VALUES (2, 2, 'Deutsch');
INSERT INTO LangTrans VALUES (2, 3, 'Alemán');
INSERT INTO LangTrans VALUES (2, 4, 'Allemand');
INSERT INTO LangTrans VALUES (3, 1, 'Spanish');
INSERT INTO LangTrans VALUES (3, 2, 'Spanisch');
INSERT INTO LangTrans VALUES (3, 3, 'Español');
INSERT INTO LangTrans VALUES (3, 4, 'Espagnol');
INSERT INTO LangTrans VALUES (4, 1, 'French');
INSERT INTO LangTrans VALUES (4, 2, 'Französisch');
INSERT INTO LangTrans VALUES (4, 3, 'Francés');
INSERT INTO LangTrans VALUES (4, 4, 'Français');

-- categories
INSERT INTO Media VALUES (8, 0, 0);
INSERT INTO Words VALUES (8, 1, 'Animals', '');
INSERT INTO Words VALUES (8, 2, 'Tiere', '');
INSERT INTO Words VALUES (8, 3, 'Animales', '');
INSERT INTO Words VALUES (8, 4, 'Animaux', '');
INSERT INTO Media VALUES (28, 0, 0);
INSERT INTO Words VALUES (28, 1, 'Food', '');
INSERT INTO Words VALUES (28, 2, 'Essen', '');
INSERT INTO Words VALUES (28, 3, 'Comida', '');
INSERT INTO Words VALUES (28, 4, 'Nourriture', '');
INSERT INTO Media VALUES (39, 0, 0);
INSERT INTO Words VALUES (39, 1, 'Things', '');
INSERT INTO Words VALUES (39, 2, 'Dinge', '');
INSERT INTO Words VALUES (39, 3, 'Cosas', '');
INSERT INTO Words VALUES (39, 4, 'Objets', '');

-- subcategories
INSERT INTO Media VALUES (10, 8, 0);
INSERT INTO Words VALUES (10, 1, 'Pets', '');
INSERT INTO Words VALUES (10, 2, 'Haustiere', '');
INSERT INTO Words VALUES (10, 3, 'Mascotas', '');
INSERT INTO Words VALUES (10, 4, 'Animaux domestiques', '');
INSERT INTO Media VALUES (11, 8, 0);
INSERT INTO Words VALUES (11, 1, 'Wild animals', '');
INSERT INTO Words VALUES (11, 2, 'Wildtiere', '');
INSERT INTO Words VALUES (11, 3, 'Animales salvajes', '');
INSERT INTO Words VALUES (11, 4, 'Animaux sauvages', '');
INSERT INTO Media VALUES (20, 28, 0);
INSERT INTO Words VALUES (20, 1, 'Fruit', '');
INSERT INTO Words VALUES (20, 2, 'Obst', '');
INSERT INTO Words VALUES (20, 3, 'Fruta', '');
INSERT INTO Words VALUES (20, 4, 'Fruits', '');
INSERT INTO Media VALUES (21, 28, 0);
INSERT INTO Words VALUES (21, 1, 'Vegetables', '');
INSERT INTO Words VALUES (21, 2, 'Gemüse', '');
INSERT INTO Words VALUES (21, 3, 'Verduras', '');
INSERT INTO Words VALUES (21, 4, 'Légumes', '');
INSERT INTO Media VALUES (30, 39, 0);
INSERT INTO Words VALUES (30, 1, 'Home', '');
INSERT INTO Words VALUES (30, 2, 'Zuhause', '');
INSERT INTO Words VALUES (30, 3, 'Casa', '');
INSERT INTO Words VALUES (30, 4, 'Maison', '');
INSERT INTO Media VALUES (31, 39, 0);
INSERT INTO Words VALUES (31, 1, 'Clothes', '');
INSERT INTO Words VALUES (31, 2, 'Kleidung', '');
INSERT INTO Words VALUES (31, 3, 'Ropa', '');
INSERT INTO Words VALUES (31, 4, 'Vêtements', '');

-- words of subcategory 10: MediaID, ParentID, LevelDifficulty; then en (with phoneme), de, es, fr
INSERT INTO Media VALUES (100, 10, 1);
INSERT INTO Words VALUES (100, 1, 'cat', 'kæt'), (100, 2, 'Katze', ''), (100, 3, 'gato', ''), (100, 4, 'chat', '');
INSERT INTO Media VALUES (101, 10, 1);
INSERT INTO Words VALUES (101, 1, 'dog', 'dɒɡ'), (101, 2, 'Hund', ''), (101, 3, 'perro', ''), (101, 4, 'chien', '');
INSERT INTO Media VALUES (102, 10, 2);
INSERT INTO Words VALUES (102, 1, 'fish', 'fɪʃ'), (102, 2, 'Fisch', ''), (102, 3, 'pez', ''), (102, 4, 'poisson', '');
INSERT INTO Media VALUES (103, 10, 2);
INSERT INTO Words VALUES (103, 1, 'bird', 'bɜːd'), (103, 2, 'Vogel', ''), (103, 3, 'pájaro', ''), (103, 4, 'oiseau', '');
INSERT INTO Media VALUES (104, 10, 3);
INSERT INTO Words VALUES (104, 1, 'rabbit', 'ˈræbɪt'), (104, 2, 'Kaninchen', ''), (104, 3, 'conejo', ''), (104, 4, 'lapin', '');
INSERT INTO Media VALUES (105, 10, 3);
INSERT INTO Words VALUES (105, 1, 'hamster', 'ˈhæmstə'), (105, 2, 'Hamster', ''), (105, 3, 'hámster', ''), (105, 4, 'hamster', '');

-- words of subcategory 11: MediaID, ParentID, LevelDifficulty; then en (with phoneme), de, es, fr
INSERT INTO Media VALUES (110, 11, 1);
INSERT INTO Words VALUES (110, 1, 'lion', 'ˈlaɪən'), (110, 2, 'Löwe', ''), (110, 3, 'león', ''), (110, 4, 'lion', '');
INSERT INTO Media VALUES (111, 11, 1);
INSERT INTO Words VALUES (111, 1, 'bear', 'beə'), (111, 2, 'Bär', ''), (111, 3, 'oso', ''), (111, 4, 'ours', '');
INSERT INTO Media VALUES (112, 11, 2);
INSERT INTO Words VALUES (112, 1, 'wolf', 'wʊlf'), (112, 2, 'Wolf', ''), (112, 3, 'lobo', ''), (112, 4, 'loup', '');
INSERT INTO Media VALUES (113, 11, 2);
INSERT INTO Words VALUES (113, 1, 'fox', 'fɒks'), (113, 2, 'Fuchs', ''), (113, 3, 'zorro', ''), (113, 4, 'renard', '');
INSERT INTO Media VALUES (114, 11, 3);
INSERT INTO Words VALUES (114, 1, 'zebra', 'ˈzebrə'), (114, 2, 'Zebra', ''), (114, 3, 'cebra', ''), (114, 4, 'zèbre', '');
INSERT INTO Media VALUES (115, 11, 3);
INSERT INTO Words VALUES (115, 1, 'giraffe', 'dʒɪˈrɑːf'), (115, 2, 'Giraffe', ''), (115, 3, 'jirafa', ''), (115, 4, 'girafe', '');

-- words of subcategory 20: MediaID, ParentID, LevelDifficulty; then en (with phoneme), de, es, fr
INSERT INTO Media VALUES (200, 20, 1);
INSERT INTO Words VALUES (200, 1, 'apple', 'ˈæpl'), (200, 2, 'Apfel', ''), (200, 3, 'manzana', ''), (200, 4, 'pomme', '');
INSERT INTO Media VALUES (201, 20, 1);
INSERT INTO Words VALUES (201, 1, 'pear', 'peə'), (201, 2, 'Birne', ''), (201, 3, 'pera', ''), (201, 4, 'poire', '');
INSERT INTO Media VALUES (202, 20, 2);
INSERT INTO Words VALUES (202, 1, 'banana', 'bəˈnɑːnə'), (202, 2, 'Banane', ''), (202, 3, 'plátano', ''), (202, 4, 'banane', '');
INSERT INTO Media VALUES (203, 20, 2);
INSERT INTO Words VALUES (203, 1, 'lemon', 'ˈlemən'), (203, 2, 'Zitrone', ''), (203, 3, 'limón', ''), (203, 4, 'citron', '');
INSERT INTO Media VALUES (204, 20, 3);
INSERT INTO Words VALUES (204, 1, 'cherry', 'ˈtʃeri'), (204, 2, 'Kirsche', ''), (204, 3, 'cereza', ''), (204, 4, 'cerise', '');
INSERT INTO Media VALUES (205, 20, 3);
INSERT INTO Words VALUES (205, 1, 'grape', 'ɡreɪp'), (205, 2, 'Traube', ''), (205, 3, 'uva', ''), (205, 4, 'raisin', '');

-- words of subcategory 21: MediaID, ParentID, LevelDifficulty; then en (with phoneme), de, es, fr
INSERT INTO Media VALUES (210, 21, 1);
INSERT INTO Words VALUES (210, 1, 'carrot', 'ˈkærət'), (210, 2, 'Karotte', ''), (210, 3, 'zanahoria', ''), (210, 4, 'carotte', '');
INSERT INTO Media VALUES (211, 21, 1);
INSERT INTO Words VALUES (211, 1, 'potato', 'pəˈteɪtəʊ'), (211, 2, 'Kartoffel', ''), (211, 3, 'patata', ''), (211, 4, 'pomme de terre', '');
INSERT INTO Media VALUES (212, 21, 2);
INSERT INTO Words VALUES (212, 1, 'onion', 'ˈʌnjən'), (212, 2, 'Zwiebel', ''), (212, 3, 'cebolla', ''), (212, 4, 'oignon', '');
INSERT INTO Media VALUES (213, 21, 2);
INSERT INTO Words VALUES (213, 1, 'tomato', 'təˈmɑːtəʊ'), (213, 2, 'Tomate', ''), (213, 3, 'tomate', ''), (213, 4, 'tomate', '');
INSERT INTO Media VALUES (214, 21, 3);
INSERT INTO Words VALUES (214, 1, 'pea', 'piː'), (214, 2, 'Erbse', ''), (214, 3, 'guisante', ''), (214, 4, 'petit pois', '');
INSERT INTO Media VALUES (215, 21, 3);
INSERT INTO Words VALUES (215, 1, 'cabbage', 'ˈkæbɪdʒ'), (215, 2, 'Kohl', ''), (215, 3, 'col', ''), (215, 4, 'chou', '');

-- words of subcategory 30: MediaID, ParentID, LevelDifficulty; then en (with phoneme), de, es, fr
INSERT INTO Media VALUES (300, 30, 1);
INSERT INTO Words VALUES (300, 1, 'table', 'ˈteɪbl'), (300, 2, 'Tisch', ''), (300, 3, 'mesa', ''), (300, 4, 'table', '');
INSERT INTO Media VALUES (301, 30, 1);
INSERT INTO Words VALUES (301, 1, 'chair', 'tʃeə'), (301, 2, 'Stuhl', ''), (301, 3, 'silla', ''), (301, 4, 'chaise', '');
INSERT INTO Media VALUES (302, 30, 2);
INSERT INTO Words VALUES (302, 1, 'bed', 'bed'), (302, 2, 'Bett', ''), (302, 3, 'cama', ''), (302, 4, 'lit', '');
INSERT INTO Media VALUES (303, 30, 2);
INSERT INTO Words VALUES (303, 1, 'lamp', 'læmp'), (303, 2, 'Lampe', ''), (303, 3, 'lámpara', ''), (303, 4, 'lampe', '');
INSERT INTO Media VALUES (304, 30, 3);
INSERT INTO Words VALUES (304, 1, 'door', 'dɔː'), (304, 2, 'Tür', ''), (304, 3, 'puerta', ''), (304, 4, 'porte', '');
INSERT INTO Media VALUES (305, 30, 3);
INSERT INTO Words VALUES (305, 1, 'window', 'ˈwɪndəʊ'), (305, 2, 'Fenster', ''), (305, 3, 'ventana', ''), (305, 4, 'fenêtre', '');

-- words of subcategory 31: MediaID, ParentID, LevelDifficulty; then en (with phoneme), de, es, fr
INSERT INTO Media VALUES (310, 31, 1);
INSERT INTO Words VALUES (310, 1, 'hat', 'hæt'), (310, 2, 'Hut', ''), (310, 3, 'sombrero', ''), (310, 4, 'chapeau', '');
INSERT INTO Media VALUES (311, 31, 1);
INSERT INTO Words VALUES (311, 1, 'shoe', 'ʃuː'), (311, 2, 'Schuh', ''), (311, 3, 'zapato', ''), (311, 4, 'chaussure', '');
INSERT INTO Media VALUES (312, 31, 2);
INSERT INTO Words VALUES (312, 1, 'shirt', 'ʃɜːt'), (312, 2, 'Hemd', ''), (312, 3, 'camisa', ''), (312, 4, 'chemise', '');
INSERT INTO Media VALUES (313, 31, 2);
INSERT INTO Words VALUES (313, 1, 'coat', 'kəʊt'), (313, 2, 'Mantel', ''), (313, 3, 'abrigo', ''), (313, 4, 'manteau', '');
INSERT INTO Media VALUES (314, 31, 3);
INSERT INTO Words VALUES (314, 1, 'sock', 'sɒk'), (314, 2, 'Socke', ''), (314, 3, 'calcetín', ''), (314, 4, 'chaussette', '');
INSERT INTO Media VALUES (315, 31, 3);
INSERT INTO Words VALUES (315, 1, 'dress', 'dres'), (315, 2, 'Kleid', ''), (315, 3, 'vestido', ''), (315, 4, 'robe', '');

-- two more level 1 words per subcategory, so that a game (4 words at least) can be played at difficulty 1
INSERT INTO Media VALUES (106, 10, 1);
INSERT INTO Words VALUES (106, 1, 'mouse', 'maʊs'), (106, 2, 'Maus', ''), (106, 3, 'ratón', ''), (106, 4, 'souris', '');
INSERT INTO Media VALUES (107, 10, 1);
INSERT INTO Words VALUES (107, 1, 'parrot', 'ˈpærət'), (107, 2, 'Papagei', ''), (107, 3, 'loro', ''), (107, 4, 'perroquet', '');
INSERT INTO Media VALUES (116, 11, 1);
INSERT INTO Words VALUES (116, 1, 'tiger', 'ˈtaɪɡə'), (116, 2, 'Tiger', ''), (116, 3, 'tigre', ''), (116, 4, 'tigre', '');
INSERT INTO Media VALUES (117, 11, 1);
INSERT INTO Words VALUES (117, 1, 'monkey', 'ˈmʌŋki'), (117, 2, 'Affe', ''), (117, 3, 'mono', ''), (117, 4, 'singe', '');
INSERT INTO Media VALUES (206, 20, 1);
INSERT INTO Words VALUES (206, 1, 'orange', 'ˈɒrɪndʒ'), (206, 2, 'Orange', ''), (206, 3, 'naranja', ''), (206, 4, 'orange', '');
INSERT INTO Media VALUES (207, 20, 1);
INSERT INTO Words VALUES (207, 1, 'peach', 'piːtʃ'), (207, 2, 'Pfirsich', ''), (207, 3, 'melocotón', ''), (207, 4, 'pêche', '');
INSERT INTO Media VALUES (216, 21, 1);
INSERT INTO Words VALUES (216, 1, 'bean', 'biːn'), (216, 2, 'Bohne', ''), (216, 3, 'judía', ''), (216, 4, 'haricot', '');
INSERT INTO Media VALUES (217, 21, 1);
INSERT INTO Words VALUES (217, 1, 'corn', 'kɔːn'), (217, 2, 'Mais', ''), (217, 3, 'maíz', ''), (217, 4, 'maïs', '');
INSERT INTO Media VALUES (306, 30, 1);
INSERT INTO Words VALUES (306, 1, 'sofa', 'ˈsəʊfə'), (306, 2, 'Sofa', ''), (306, 3, 'sofá', ''), (306, 4, 'canapé', '');
INSERT INTO Media VALUES (307, 30, 1);
INSERT INTO Words VALUES (307, 1, 'mirror', 'ˈmɪrə'), (307, 2, 'Spiegel', ''), (307, 3, 'espejo', ''), (307, 4, 'miroir', '');
INSERT INTO Media VALUES (316, 31, 1);
INSERT INTO Words VALUES (316, 1, 'scarf', 'skɑːf'), (316, 2, 'Schal', ''), (316, 3, 'bufanda', ''), (316, 4, 'écharpe', '');
INSERT INTO Media VALUES (317, 31, 1);
INSERT INTO Words VALUES (317, 1, 'glove', 'ɡlʌv'), (317, 2, 'Handschuh', ''), (317, 3, 'guante', ''), (317, 4, 'gant', '');

-- game names (GameType is the ordinal of Game.GameType) per language code
INSERT INTO Games VALUES (1, 'Vocabulary', 'en');
INSERT INTO Games VALUES (1, 'Vokabeln', 'de');
INSERT INTO Games VALUES (1, 'Vocabulario', 'es');
INSERT INTO Games VALUES (1, 'Vocabulaire', 'fr');
INSERT INTO Games VALUES (2, 'Choose the word', 'en');
INSERT INTO Games VALUES (2, 'Wähle das Wort', 'de');
INSERT INTO Games VALUES (2, 'Elige la palabra', 'es');
INSERT INTO Games VALUES (2, 'Choisis le mot', 'fr');
INSERT INTO Games VALUES (3, 'Listen and choose', 'en');
INSERT INTO Games VALUES (3, 'Hören und wählen', 'de');
INSERT INTO Games VALUES (3, 'Escucha y elige', 'es');
INSERT INTO Games VALUES (3, 'Écoute et choisis', 'fr');
INSERT INTO Games VALUES (4, 'Match the words', 'en');
INSERT INTO Games VALUES (4, 'Wörter zuordnen', 'de');
INSERT INTO Games VALUES (4, 'Relaciona las palabras', 'es');
INSERT INTO Games VALUES (4, 'Associe les mots', 'fr');
INSERT INTO Games VALUES (5, 'Listen and write', 'en');
INSERT INTO Games VALUES (5, 'Hören und schreiben', 'de');
INSERT INTO Games VALUES (5, 'Escucha y escribe', 'es');
INSERT INTO Games VALUES (5, 'Écoute et écris', 'fr');
INSERT INTO Games VALUES (6, 'Write the word', 'en');
INSERT INTO Games VALUES (6, 'Schreibe das Wort', 'de');
INSERT INTO Games VALUES (6, 'Escribe la palabra', 'es');
INSERT INTO Games VALUES (6, 'Écris le mot', 'fr');
INSERT INTO Games VALUES (7, 'Find the image', 'en');
INSERT INTO Games VALUES (7, 'Finde das Bild', 'de');
INSERT INTO Games VALUES (7, 'Encuentra la imagen', 'es');
INSERT INTO Games VALUES (7, 'Trouve l''image', 'fr');

-- words offered as the word of the day
INSERT INTO Notifications VALUES (100);
INSERT INTO Notifications VALUES (102);
INSERT INTO Notifications VALUES (104);
INSERT INTO Notifications VALUES (110);
INSERT INTO Notifications VALUES (112);
INSERT INTO Notifications VALUES (114);
INSERT INTO Notifications VALUES (200);
INSERT INTO Notifications VALUES (202);
INSERT INTO Notifications VALUES (204);
INSERT INTO Notifications VALUES (210);
INSERT INTO Notifications VALUES (212);
INSERT INTO Notifications VALUES (214);
INSERT INTO Notifications VALUES (300);
INSERT INTO Notifications VALUES (302);
INSERT INTO Notifications VALUES (304);
INSERT INTO Notifications VALUES (310);
INSERT INTO Notifications VALUES (312);
INSERT INTO Notifications VALUES (314);
