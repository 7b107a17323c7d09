CREATE TABLE report (id INT);
