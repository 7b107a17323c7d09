INSERT INTO greeting VALUES (3, 'x');
NOT SQL;
