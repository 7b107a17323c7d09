UPDATE greeting SET id = 10;
