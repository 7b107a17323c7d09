CREATE TABLE greeting (id INT, text VARCHAR(50));
